/* Small working replacement for SmartRefreshLayout (no registry serves it under this name): the layout its listeners are given. */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
