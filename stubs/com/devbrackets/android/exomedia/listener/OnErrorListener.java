/*
 * Stand-in for ExoMedia's OnErrorListener (com.devbrackets.android.exomedia.listener); ExoMedia 4 is not
 * served here.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
