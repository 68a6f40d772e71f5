/*
 * Asks for more list rows, one page at a time, as the user nears the end of an AbsListView.
 * onScroll counts a page as arrived when totalItemCount grows past previousTotal, and the loading
 * flag blocks further onLoadMore calls until that happens.
 */
package com.lanveria.unity.ui.util;

import android.widget.AbsListView;

public abstract class EndlessScrollListener
    implements AbsListView.OnScrollListener
{

    private int visibleThreshold = 10;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(int threshold) {
        this.visibleThreshold = threshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list shrank, e.g. after a reset.
        if (totalItemCount < previousTotal) {
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // A requested page has arrived.
        if ((loading)&&(totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage += 1;
        }
        // Near the end of the list: ask for the next page.
        if ((!loading)&&((totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold))) {
            // Example with threshold 10: 20 rows on page 1, first visible 5, 8 visible; 20 - 8 =
            // 12 is at most 5 + 10 = 15, so onLoadMore(2, 20) fires.
            onLoadMore((currentPage + 1), totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

}
