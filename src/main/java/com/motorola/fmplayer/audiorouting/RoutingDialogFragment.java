/*
 * Shows a two-button alert whose title, message and button labels come from a DialogType constant.
 * Factory.newInstance stores that type in the fragment's arguments, and onCreateDialog reads it
 * back. From it, onCreateDialog builds an AlertDialog around an inflated layout that holds a
 * message and a checkbox. Either button passes the type and the checkbox state to the host, but
 * only if the host implements the listener interface, and then dismisses. showAllowingStateLoss
 * adds the fragment and commits at once, even after the host's state has been saved.
 */
package com.motorola.fmplayer.audiorouting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.motorola.fmplayer.R;

public class RoutingDialogFragment extends DialogFragment {
  private static final String EXTRA_TYPE = "type";
  
  /**
   * This stays null until onCreateDialog runs, and it remains null when the arguments hold no
   * type.
   */
  @Nullable
  private DialogType mDialogType;
  
  /**
   * This is set only in onAttach, when the host context implements the interface. Otherwise it
   * stays null, and a button click just dismisses.
   */
  private AudioStateConfirmationDialogInterface mListener;
  
  @Nullable
  public DialogType getType() {
    return this.mDialogType;
  }
  
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof AudioStateConfirmationDialogInterface)
      this.mListener = (AudioStateConfirmationDialogInterface)context; 
  }
  
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The type comes from the arguments rather than from a field, because the arguments are kept
    // when the framework recreates the fragment.
    Bundle bundle = getArguments();
    if (bundle != null) {
      this.mDialogType = (DialogType)bundle.getSerializable(EXTRA_TYPE);
    } else {
      this.mDialogType = null;
    } 
    FragmentActivity fragmentActivity = getActivity();
    // If there is no activity or no type, the method falls back to the base DialogFragment dialog,
    // which has none of this content.
    if (fragmentActivity != null && this.mDialogType != null) {
      View view = View.inflate(fragmentActivity, R.layout.dialog_audio_routing, null);
      TextView textView = view.findViewById(R.id.dialog_message_text);
      textView.setText(this.mDialogType.messageResId);
      return (new AlertDialog.Builder(fragmentActivity))
        .setView(view)
        .setTitle(this.mDialogType.titleResId)
        .setPositiveButton(this.mDialogType.positiveResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
              // The checkbox is looked up at click time in the same inflated view. Its checked
              // state becomes the remember flag.
              CheckBox checkBox = view.findViewById(R.id.bt_route_remember_this_option);
              if (RoutingDialogFragment.this.mListener != null)
                RoutingDialogFragment.this.mListener.onPositiveButtonClick(RoutingDialogFragment.this.mDialogType, checkBox.isChecked()); 
              // The dialog is dismissed only after the listener has been notified.
              RoutingDialogFragment.this.dismiss();
            }
          })
        .setNegativeButton(this.mDialogType.negativeResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
              CheckBox checkBox = view.findViewById(R.id.bt_route_remember_this_option);
              if (RoutingDialogFragment.this.mListener != null)
                RoutingDialogFragment.this.mListener.onNegativeButtonClick(RoutingDialogFragment.this.mDialogType, checkBox.isChecked()); 
              RoutingDialogFragment.this.dismiss();
            }
          })
        .create();
    } 
    return super.onCreateDialog(savedInstanceState);
  }
  
  /**
   * commitNowAllowingStateLoss runs the add synchronously and does not throw once state is saved.
   * The trade-off is that the fragment may not be restored if the host is recreated.
   */
  public void showAllowingStateLoss(@NonNull FragmentManager manager, @Nullable String tag) {
    FragmentTransaction fragmentTransaction = manager.beginTransaction();
    fragmentTransaction.add(this, tag);
    fragmentTransaction.commitNowAllowingStateLoss();
  }
  
  /**
   * Several constants share identical resources, for example the three headphone conflict types.
   * Because the dialogs look the same, the listener can tell them apart only by the constant it
   * receives.
   */
  public enum DialogType {
    BTAvailableBTAudioConfirm(R.string.antenna_disconnected_title, R.string.antenna_disconnected_bluetooth_message, R.string.routing_dialog_keep_playing_bt, R.string.routing_dialog_close_application),
    BTAvailableSPKAudioConfirm(R.string.antenna_disconnected_title, R.string.antenna_disconnected_loudspeaker_message, R.string.routing_dialog_keep_playing_spk, R.string.routing_dialog_close_application),
    NoAvailableSPKAudioConfirm(R.string.antenna_disconnected_title, R.string.antenna_disconnected_loudspeaker_message, R.string.routing_dialog_keep_playing_spk, R.string.routing_dialog_close_application),
    HSBTAvailableBTAudioConflict(R.string.headphones_connected_title, R.string.headphones_connected_message, R.string.routing_play_on_headphones, R.string.routing_dialog_no_thanks),
    HSBTAvailableSPKAudioConflict(R.string.headphones_connected_title, R.string.headphones_connected_message, R.string.routing_play_on_headphones, R.string.routing_dialog_no_thanks),
    HSAvailableSPKAudioConflict(R.string.headphones_connected_title, R.string.headphones_connected_message, R.string.routing_play_on_headphones, R.string.routing_dialog_no_thanks);
    
    private final int messageResId;
    
    private final int negativeResId;
    
    private final int positiveResId;
    
    private final int titleResId;
    
    /**
     * The resource IDs are given in the order title, message, positive label, negative label.
     */
    DialogType(@StringRes int titleResId, @StringRes int messageResId, @StringRes int positiveResId, @StringRes int negativeResId) {
      this.titleResId = titleResId;
      this.messageResId = messageResId;
      this.positiveResId = positiveResId;
      this.negativeResId = negativeResId;
    }
  }
  
  public static class Factory {
    /**
     * The type is stored as a Serializable under the same key that onCreateDialog reads. Without
     * these arguments, the fragment builds the default dialog.
     */
    public static RoutingDialogFragment newInstance(@NonNull RoutingDialogFragment.DialogType dialogType) {
      RoutingDialogFragment routingDialogFragment = new RoutingDialogFragment();
      Bundle bundle = new Bundle(2);
      bundle.putSerializable(EXTRA_TYPE, dialogType);
      routingDialogFragment.setArguments(bundle);
      return routingDialogFragment;
    }
  }
  
  /**
   * remember carries the checkbox state at the moment of the click. Each method receives the type
   * that produced the dialog.
   */
  public static interface AudioStateConfirmationDialogInterface {
    void onNegativeButtonClick(RoutingDialogFragment.DialogType dialogType, boolean remember);
    
    void onPositiveButtonClick(RoutingDialogFragment.DialogType dialogType, boolean remember);
  }
}
