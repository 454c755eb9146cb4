/*
 * Stand-in for ExoMedia's OnCompletionListener (com.devbrackets.android.exomedia.listener); ExoMedia 4 is not
 * served here.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
