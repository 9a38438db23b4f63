package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builders for the library's dialogs.
 */
public class DialogUtils {

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
