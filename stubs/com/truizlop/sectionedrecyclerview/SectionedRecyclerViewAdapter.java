// Stand-in for com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter (SectionedRecyclerView
// library), which is not served here. Lays out, per section, a header, its items and an optional
// footer, and hands the subclass (section, position in section). Parameters carry no nullability
// annotations on purpose: the app's subclasses override them with different nullability.
package com.truizlop.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Positions are found by walking the sections on each call, so the cost grows with the section
 * count and the indexes never go stale, whereas the library precomputes per-position arrays and
 * refreshes them through an adapter data observer when notified.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    // The layout is worked out from the subclass on every call, so it always matches its data.
    // Returns {type, section, position in section}; position -1 for headers and footers.
    private int[] locate(int adapterPosition) {
        int start = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            if (adapterPosition == start) {
                return new int[]{TYPE_SECTION_HEADER, section, -1};
            }
            int items = getItemCountForSection(section);
            if (adapterPosition <= start + items) {
                return new int[]{TYPE_ITEM, section, adapterPosition - start - 1};
            }
            start += 1 + items;
            if (hasFooterInSection(section)) {
                if (adapterPosition == start) {
                    return new int[]{TYPE_SECTION_FOOTER, section, -1};
                }
                start++;
            }
        }
        throw new IndexOutOfBoundsException("No position " + adapterPosition + " in " + start);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            count += 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[0];
    }

    public boolean isSectionHeaderPosition(int position) {
        return locate(position)[0] == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return locate(position)[0] == TYPE_SECTION_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        }
        if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        if (place[0] == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, place[1]);
        } else if (place[0] == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, place[1]);
        } else {
            onBindItemViewHolder((VH) holder, place[1], place[2]);
        }
    }
}
