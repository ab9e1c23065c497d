/*
 * Binds the layout_chat_audio layout, whose LinearLayout root holds a waveform view, a play button
 * and a duration text. inflate builds the tree and passes its root to bind, which looks up those
 * three children by id. The root itself is also exposed as layoutAudio, so getRoot and layoutAudio
 * return the same object. If a child is absent, binding stops with a NullPointerException naming
 * it.
 */
package com.torveno.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveno.R;
import com.torveno.ui.widget.AudioWaveformView;

public final class LayoutChatAudioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioWaveformView audioWaveform;

  @NonNull
  public final ImageButton btnPlayAudio;

  /**
   * Same object as rootView, published under its layout name.
   */
  @NonNull
  public final LinearLayout layoutAudio;

  @NonNull
  public final TextView textAudioDuration;

  /**
   * Private so instances come only from bind, which supplies rootView twice: once as the root and
   * once as layoutAudio.
   */
  private LayoutChatAudioBinding(@NonNull LinearLayout rootView,
      @NonNull AudioWaveformView audioWaveform, @NonNull ImageButton btnPlayAudio,
      @NonNull LinearLayout layoutAudio, @NonNull TextView textAudioDuration) {
    this.rootView = rootView;
    this.audioWaveform = audioWaveform;
    this.btnPlayAudio = btnPlayAudio;
    this.layoutAudio = layoutAudio;
    this.textAudioDuration = textAudioDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.layout_chat_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run audioWaveform, btnPlayAudio, then textAudioDuration; if only textAudioDuration
   * were absent, the first two would succeed and the exception would name textAudioDuration.
   */
  @NonNull
  public static LayoutChatAudioBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names the view in the exception.
    int id;
    missingId: {
      id = R.id.audioWaveform;
      AudioWaveformView audioWaveform = ViewBindings.findChildViewById(rootView, id);
      if (audioWaveform == null) {
        break missingId;
      }

      id = R.id.btnPlayAudio;
      ImageButton btnPlayAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAudio == null) {
        break missingId;
      }

      // Needs no id lookup or null check because it is the root; id is left unchanged, so a later
      // failure still reports the child that failed.
      LinearLayout layoutAudio = (LinearLayout) rootView;

      id = R.id.textAudioDuration;
      TextView textAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (textAudioDuration == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with a ClassCastException rather than
      // the missing-view error.
      return new LayoutChatAudioBinding((LinearLayout) rootView, audioWaveform, btnPlayAudio,
          layoutAudio, textAudioDuration);
    }
    // Reached only through a break, with id set to the absent child's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
