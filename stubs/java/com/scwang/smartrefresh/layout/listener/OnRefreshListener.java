/*
 * Replacement for the SmartRefreshLayout library's listener.OnRefreshListener: called when the
 * user pulled the content down far enough and let go.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
