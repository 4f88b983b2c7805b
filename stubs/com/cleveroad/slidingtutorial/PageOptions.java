// Stand-in for the sliding tutorial's PageOptions: a page's layout and its drifting views.
package com.cleveroad.slidingtutorial;

public class PageOptions {

    final int layoutResId;
    final TransformItem[] transformItems;

    private PageOptions(int layoutResId, TransformItem[] transformItems) {
        this.layoutResId = layoutResId;
        this.transformItems = transformItems;
    }

    /**
     * The position argument is dropped here, whereas the library's options keep it.
     */
    public static PageOptions create(int layoutResId, int position, TransformItem... transformItems) {
        return new PageOptions(layoutResId, transformItems);
    }
}
