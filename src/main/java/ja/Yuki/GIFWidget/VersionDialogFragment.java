/*
 * Builds an alert dialog with the app name as title, "Version " plus the build's version name as
 * message, and an OK button that only dismisses it.
 */
package ja.Yuki.GIFWidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows the app's version, from the drawer's Version button.
 */
public class VersionDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("Version " + BuildConfig.VERSION_NAME)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
