// Stand-in for the paging-scroller library's OnPageChangeListener (com.pagingscroller),
// which no package registry serves. Written from its callers in this app.
package com.pagingscroller;

public interface OnPageChangeListener {

	// the pager came to rest on another page
	void onPageChange(Pager pager);

	// a page was added
	void onPageCountChange(Pager pager);
}
