/*
 * Callbacks for recording rows: dismiss and context menu by position, play by file, and flags
 * saying whether delete and edit are shown.
 */
package com.motorola.fmplayer.customview;

import android.view.View;

import com.motorola.fmplayer.model.FMFile;

public interface OnRecordingListControlsTouchListener {
    void onSwipeDismissView(int position);
    void onPlayButtonClicked(FMFile fmFile);
    void onShowContextMenu(int position, View view, boolean showDelete, boolean showEdit);
}
