// Stand-in for the sliding tutorial's TutorialPageOptionsProvider: gives the options of each page.
package com.cleveroad.slidingtutorial;

public interface TutorialPageOptionsProvider {
    PageOptions provide(int position);
}
