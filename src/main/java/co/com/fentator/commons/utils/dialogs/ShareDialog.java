/*
 * Builds a dialog titled with a file's name whose buttons open or send that file as a FileProvider
 * content URI, each through a chooser that grants read permission. The Builder records whether
 * either button launched a chooser and reports this once to the OnCloseListener on dismissal. The
 * manifest must declare the provider authority as the package name plus ".files".
 */
package co.com.fentator.commons.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import co.com.fentator.commons.R;

import java.io.File;

/**
 * Dialog offering to open or share a file, through the app's FileProvider
 * (authority: package name + ".files").
 */
public class ShareDialog {

    public interface OnCloseListener {
        /**
         * @param result true when the file was opened or shared
         */
        void onClose(boolean result);
    }

    public static Builder create(Activity activity, String filePath, String mimeType, OnCloseListener listener) {
        return new Builder(activity, filePath, mimeType, listener);
    }

    public static class Builder {
        private Activity activity;
        private String filePath;
        private String mimeType;
        private OnCloseListener listener;
        /**
         * Only start() sets this, so a dialog closed with back or by touching outside reports
         * false.
         */
        private boolean result = false;

        Builder(Activity activity, String filePath, String mimeType, OnCloseListener listener) {
            this.activity = activity;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.listener = listener;
        }

        public AlertDialog build() {
            File file = new File(filePath);
            // This runs inside build(), so an unknown authority or a file outside the provider's
            // paths throws here, before any dialog exists.
            final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(file.getName());
            builder.setPositiveButton(R.string.share_dialog_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    start(intent);
                }
            });
            builder.setNegativeButton(R.string.share_dialog_share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    start(intent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        // AlertDialog buttons dismiss the dialog after their click handler has
                        // run, so result is already true here after Open or Share.
                        listener.onClose(result);
                    }
                }
            });
            return dialog;
        }

        private void start(Intent intent) {
            // The receiving app needs this flag to read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
            // This is set once the chooser is launched, so a chooser that the user cancels still
            // counts as true.
            result = true;
        }
    }
}
