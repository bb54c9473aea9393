/*
 * Dims a list item while it is suspended and restores it afterwards, setting the alpha to 20 or
 * 255 out of 255 and calling notifyDataSetChanged so that the adapter redraws the list.
 */
package com.miverel.esafemepro.activities;

import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.utils.ItemArrayAdapter;

class ItemSuspendListener implements Item.OnStatusChangeListener {
    final Item item;
    final ItemArrayAdapter adapter;
    final MenuActivity activity;

    ItemSuspendListener(MenuActivity activity, Item item, ItemArrayAdapter adapter) {
        this.activity = activity;
        this.item = item;
        this.adapter = adapter;
    }

    @Override
    public void onSuspend() {
        item.setAlpha(20);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSuspendFinish() {
        item.setAlpha(255);
        adapter.notifyDataSetChanged();
    }
}
