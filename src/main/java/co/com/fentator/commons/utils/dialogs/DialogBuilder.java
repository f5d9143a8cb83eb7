/*
 * Setters collect a title, a message, button labels and an optional layout, and create() turns
 * them into an AlertDialog wired to a DialogListener. Field texts are read by id from the inflated
 * layout, in the order given to setFieldIds. The No button passes them straight to onNO. The OK
 * button goes through a click handler attached once the dialog shows; that handler marks empty
 * required fields and keeps the dialog open instead of calling onOK. create reads most settings
 * once, but the click handlers read the field lists at click time.
 */
package co.com.fentator.commons.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import co.com.fentator.commons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an alert dialog with up to three buttons (OK, No, Cancel) and an optional layout whose
 * fields are given back, as texts, to the listener.
 */
public class DialogBuilder {

    private Activity activity;
    /**
     * A string title set through setDialogTitle(String) wins over this resource id; 0 means there
     * is no resource title.
     */
    private int titleRes = 0;
    private String title = null;
    private String message = null;
    /**
     * Button labels are string resource ids, and 0 leaves that button out.
     */
    private int okButton = 0;
    private int noButton = 0;
    private int cancelButton = 0;
    private int layout = 0;
    private List<Integer> fieldIds = new ArrayList<>();
    private List<Boolean> fieldRequired = new ArrayList<>();

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setDialogTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkButton(int text) {
        this.okButton = text;
    }

    public void setNoButton(int text) {
        this.noButton = text;
    }

    public void setCancelButton(int text) {
        this.cancelButton = text;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setFieldIds(List<Integer> fieldIds) {
        this.fieldIds = fieldIds;
    }

    /**
     * Marks fields (in the order of setFieldIds) that must not be empty for OK.
     */
    public void setFieldRequired(List<Boolean> fieldRequired) {
        this.fieldRequired = fieldRequired;
    }

    public AlertDialog create(final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        } else if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // Without a layout, view stays null, so getTexts returns an empty list and both answers
        // receive no texts.
        final View view = layout != 0 ? activity.getLayoutInflater().inflate(layout, null) : null;
        if (view != null) {
            builder.setView(view);
        }
        if (okButton != 0) {
            // The click is set once shown, so that a required empty field keeps the dialog open.
            builder.setPositiveButton(okButton, null);
        }
        if (noButton != 0) {
            builder.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNO(getTexts(view));
                }
            });
        }
        if (cancelButton != 0) {
            // Cancel has no listener, so it only closes the dialog and calls neither onOK nor
            // onNO.
            builder.setNeutralButton(cancelButton, null);
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton gives null when no OK label was set, and then no check is wired.
                View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok == null) {
                    return;
                }
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> texts = getTexts(view);
                        boolean missing = false;
                        // The loop stops at the shorter list, so fields past the end of
                        // fieldRequired count as optional. For example, three fields with required
                        // [true, false] check the first field only.
                        for (int i = 0; i < texts.size() && i < fieldRequired.size(); i++) {
                            // Text made only of spaces counts as empty because it is trimmed
                            // first.
                            if (fieldRequired.get(i) && texts.get(i).trim().isEmpty()) {
                                ((TextView) view.findViewById(fieldIds.get(i))).setError(activity.getString(R.string.field_required));
                                missing = true;
                            }
                        }
                        // Every empty required field gets its error mark before this return, not
                        // just the first one.
                        if (missing) {
                            return;
                        }
                        // The dialog is dismissed before onOK runs, so the listener sees it
                        // already closed.
                        dialog.dismiss();
                        listener.onOK(texts);
                    }
                });
            }
        });
        return dialog;
    }

    private List<String> getTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null) {
            return texts;
        }
        for (Integer id : fieldIds) {
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void showDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.show();
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
