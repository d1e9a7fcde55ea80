/*
 * Fills a row of up to six poster views from a list of search items, hides the unused posters and
 * keeps the inherited selection index inside the visible range.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.view.View;

import com.sysato.service.types.SearchResult;
import com.sysato.tv.view.item.PosterItemView;

import java.util.List;

public class SearchResultLine extends ItemLineBase {

    private View.OnClickListener itemClickListener;

    public SearchResultLine(Context context) {
        super(context);
    }

    @Override
    public void setData(@SuppressWarnings("rawtypes")
                        List items) {
        // With four items, visibleCount is 4, so a selectedIndex of 5 is pulled back to 3 and
        // posters 4 and 5 are hidden with their tags cleared; an empty list hides all six and sets
        // selectedIndex to -1.
        visibleCount = items.size() >= 6 ? 6 : items.size();
        SearchResult.SearchItem item;

        if (selectedIndex > visibleCount - 1) {
            selectedIndex = visibleCount - 1;
        }

        for (int i = 0; i < 6; i++) {
            PosterItemView view = posterItems[i];

            if (i >= visibleCount) {
                view.setTag(null);
                view.setVisibility(View.GONE);
                continue;
            }

            item = (SearchResult.SearchItem)items.get(i);
            view.setTag(item);

            // A null entry is still shown and clickable, but its poster keeps the image and title
            // it last had.
            if (item != null) {
                view.setTag(item);
                view.setBgUrl(item.imageUrl);

                view.setTitle(item.title);
            }

            view.setOnClickListener(itemClickListener);
            view.setVisibility(View.VISIBLE);

            if (i == selectedIndex) {
                if (!view.isSelected() && focused) {
                    view.setSelected(true);
                }
            } else if (view.isSelected()) {
                view.setSelected(false);
            }
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }
}
