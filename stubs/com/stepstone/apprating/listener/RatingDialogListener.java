/*
 * Stand-in for AppRatingDialog's RatingDialogListener (com.stepstone.apprating), a library no
 * registry here serves. The activity that creates the dialog implements it.
 */
package com.stepstone.apprating.listener;

public interface RatingDialogListener {
    void onPositiveButtonClicked(int rate, String comment);

    void onNegativeButtonClicked();

    void onNeutralButtonClicked();
}
