/* Small working replacement for SmartRefreshLayout (no registry serves it under this name): what the layout is doing. */
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None, Refreshing, Loading
}
