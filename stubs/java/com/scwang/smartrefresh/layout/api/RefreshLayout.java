/*
 * Replacement for the SmartRefreshLayout library's api.RefreshLayout: the layout as the
 * OnRefreshListener sees it.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /** Ends the refresh the pull started; success tells the header what to show. */
    RefreshLayout finishRefresh(boolean success);
}
