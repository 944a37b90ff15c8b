/*
 * Holds a CoreAdapter and a CellViewType together as first and second, and declares no methods
 * beyond its constructor.
 */
package com.syrerex.shared.ui.cell;

import com.cells.adapter.callback.CellCallback;

public final class PairHolder implements CellCallback {
    public final CoreAdapter first;
    public final CellViewType second;

    public PairHolder(CoreAdapter adapter, CellViewType itemViewHolder) {
        this.first = adapter;
        this.second = itemViewHolder;
    }
}
