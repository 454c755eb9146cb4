/*
 * Stand-in for ExoMedia's OnBufferUpdateListener (com.devbrackets.android.exomedia.listener); ExoMedia 4 is not
 * served here.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
