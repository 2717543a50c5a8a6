/*
 * Asks for the packages lock password and either checks it against the stored one or saves it as
 * the new one, depending on the MODE argument. Modes 0 and 1 check and modes 2 and 3 save, and the
 * mode also picks the title and hint text. When OK is pressed, the outcome of that step is passed
 * to PasswordListener.onResult().
 */
package com.s9h.family97.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;

public class PasswordDialog extends DialogFragment {

    private PasswordListener listener;
    private int mode;
    private EditText passwordInput;
    private TextView hintView;

    private boolean checkPassword() {
        String password = passwordInput.getText().toString().trim();
        // Input is trimmed first, so spaces around the text don't count toward the four-character
        // minimum; e.g. " 12 " is rejected with the toast.
        if (password.length() < 4) {
            Toast.makeText(getContext(), R.string.txt_enter_valid_password, Toast.LENGTH_SHORT).show();
            return false;
        }
        // When no password has been saved yet, the built-in default passed to getString() is
        // compared instead.
        if (password.equals(AppUtils.getPreferences(getContext()).getString("SP_VAR_PACKAGES_LOCK_PASSWORD","2255"))) {
            return true;
        }
        return false;
    }

    private boolean validateInput() {
        switch (mode) {
            case 0:
                return checkPassword();
            case 2:
                return savePassword();
            case 1:
                return checkPassword();
            case 3:
                return savePassword();
        }
        // Any other mode reports false, and onCreateDialog sets no title or hint for it.
        return false;
    }

    private boolean savePassword() {
        // Unlike checkPassword(), a short entry here is rejected without a toast, and the caller
        // only learns false.
        if (passwordInput.getText().toString().trim().length() < 4) {
            return false;
        }
        AppUtils.getPreferences(getContext()).edit().putString("SP_VAR_PACKAGES_LOCK_PASSWORD", passwordInput.getText().toString().trim()).apply();
        return true;
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null. A Bundle without MODE gives 0, the plain check mode.
        mode = getArguments().getInt("MODE");
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_password, null);

        passwordInput = view.findViewById(R.id.txt_password);
        hintView = view.findViewById(R.id.txt_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Validation runs only here, when OK is pressed, and the listener must already be
                // set.
                listener.onResult(validateInput());
            }
        });
        switch (mode) {
            case 0:
                builder.setTitle(R.string.txt_enter_password);
                hintView.setText(R.string.txt_enter_lock_password);
                break;
            case 1:
                builder.setTitle(R.string.txt_change_password);
                hintView.setText(R.string.txt_enter_old_lock_password);
                break;
            case 2:
                builder.setTitle(R.string.txt_change_password);
                hintView.setText(R.string.txt_enter_new_lock_password);
                break;
            case 3:
                builder.setTitle(R.string.txt_enter_password);
                hintView.setText(R.string.txt_add_packages_lock_password);
                break;
        }
        return builder.create();
    }

    public interface PasswordListener {
        void onResult(boolean valid);
    }
}
