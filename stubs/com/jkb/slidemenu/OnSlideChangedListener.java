// Stand-in for SlideMenuLayout (com.jkb.slidemenu), not the original library: slide state callback.
package com.jkb.slidemenu;

public interface OnSlideChangedListener {
    void onSlideChanged(SlideMenuLayout slideMenu, boolean isLeftSlideOpen, boolean isRightSlideOpen);
}
