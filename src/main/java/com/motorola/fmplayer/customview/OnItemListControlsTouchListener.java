/*
 * Callbacks for row swipe-dismiss, click, favourite-icon touch and info edit; the edit call passes
 * the previous name, which may be null.
 */
package com.motorola.fmplayer.customview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface OnItemListControlsTouchListener<ITEM> {

    void onSwipeDismiss(@NonNull ITEM item);

    void onItemClick(@NonNull ITEM item);

    void onFavIconTouch(@NonNull ITEM item);

    void onEditInfoTouch(@NonNull ITEM item, @Nullable String oldName);
}
