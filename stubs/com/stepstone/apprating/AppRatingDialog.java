/*
 * Stand-in for AppRatingDialog (com.stepstone.apprating), a library no registry here serves: a
 * plain dialog, its views built in code, with only the builder members the app calls. Colours are
 * colour resource ids, as the library takes them.
 */
package com.stepstone.apprating;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.ArrayList;
import java.util.List;

public class AppRatingDialog {

    private final FragmentActivity activity;
    private final Builder builder;

    private AppRatingDialog(FragmentActivity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    /**
     * The library shows a DialogFragment that the fragment manager restores after rotation; this
     * plain Dialog is lost on a configuration change, along with the rating entered.
     */
    public void show() {
        final RatingDialogListener listener = (RatingDialogListener) activity;
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        layout.addView(text(builder.title, builder.titleTextColor));
        layout.addView(text(builder.description, builder.descriptionTextColor));

        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(builder.noteDescriptions.size());
        ratingBar.setStepSize(1);
        ratingBar.setRating(builder.defaultRating);
        ratingBar.setProgressTintList(ColorStateList.valueOf(color(builder.starColor)));
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(ratingBar, wrap);

        final TextView note = text(noteFor(builder.defaultRating), builder.noteDescriptionTextColor);
        layout.addView(note);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                note.setText(noteFor((int) rating));
            }
        });

        final EditText comment = new EditText(activity);
        comment.setText(builder.defaultComment);
        comment.setHint(builder.hint);
        comment.setHintTextColor(color(builder.hintTextColor));
        comment.setTextColor(color(builder.commentTextColor));
        comment.setBackgroundColor(color(builder.commentBackgroundColor));
        if (builder.commentInputEnabled) {
            layout.addView(comment);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button(builder.neutralButtonText, dialog, new Runnable() {
            public void run() {
                listener.onNeutralButtonClicked();
            }
        }));
        buttons.addView(button(builder.negativeButtonText, dialog, new Runnable() {
            public void run() {
                listener.onNegativeButtonClicked();
            }
        }));
        buttons.addView(button(builder.positiveButtonText, dialog, new Runnable() {
            public void run() {
                listener.onPositiveButtonClicked((int) ratingBar.getRating(), comment.getText().toString());
            }
        }));
        layout.addView(buttons);

        dialog.setContentView(layout);
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        dialog.getWindow().setWindowAnimations(builder.windowAnimation);
        dialog.show();
    }

    private String noteFor(int stars) {
        return stars > 0 && stars <= builder.noteDescriptions.size()
                ? builder.noteDescriptions.get(stars - 1) : "";
    }

    private TextView text(String value, int colorRes) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color(colorRes));
        return view;
    }

    private Button button(String label, final Dialog dialog, final Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
                dialog.dismiss();
            }
        });
        return button;
    }

    private int color(int colorRes) {
        return ContextCompat.getColor(activity, colorRes);
    }

    public static class Builder {
        private String positiveButtonText;
        private String negativeButtonText;
        private String neutralButtonText;
        private List<String> noteDescriptions = new ArrayList<>();
        private int defaultRating;
        private String title;
        private String description;
        private boolean commentInputEnabled;
        private String defaultComment;
        private int starColor;
        private int noteDescriptionTextColor;
        private int titleTextColor;
        private int descriptionTextColor;
        private String hint;
        private int hintTextColor;
        private int commentTextColor;
        private int commentBackgroundColor;
        private int windowAnimation;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder setPositiveButtonText(String text) {
            positiveButtonText = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            negativeButtonText = text;
            return this;
        }

        public Builder setNeutralButtonText(String text) {
            neutralButtonText = text;
            return this;
        }

        public Builder setNoteDescriptions(List<String> notes) {
            noteDescriptions = notes;
            return this;
        }

        public Builder setDefaultRating(int rating) {
            defaultRating = rating;
            return this;
        }

        public Builder setTitle(String text) {
            title = text;
            return this;
        }

        public Builder setDescription(String text) {
            description = text;
            return this;
        }

        public Builder setCommentInputEnabled(boolean enabled) {
            commentInputEnabled = enabled;
            return this;
        }

        public Builder setDefaultComment(String text) {
            defaultComment = text;
            return this;
        }

        public Builder setStarColor(int colorRes) {
            starColor = colorRes;
            return this;
        }

        public Builder setNoteDescriptionTextColor(int colorRes) {
            noteDescriptionTextColor = colorRes;
            return this;
        }

        public Builder setTitleTextColor(int colorRes) {
            titleTextColor = colorRes;
            return this;
        }

        public Builder setDescriptionTextColor(int colorRes) {
            descriptionTextColor = colorRes;
            return this;
        }

        public Builder setHint(String text) {
            hint = text;
            return this;
        }

        public Builder setHintTextColor(int colorRes) {
            hintTextColor = colorRes;
            return this;
        }

        public Builder setCommentTextColor(int colorRes) {
            commentTextColor = colorRes;
            return this;
        }

        public Builder setCommentBackgroundColor(int colorRes) {
            commentBackgroundColor = colorRes;
            return this;
        }

        public Builder setWindowAnimation(int styleRes) {
            windowAnimation = styleRes;
            return this;
        }

        public Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean value) {
            canceledOnTouchOutside = value;
            return this;
        }

        public AppRatingDialog create(FragmentActivity activity) {
            return new AppRatingDialog(activity, this);
        }
    }
}
