/*
 * Four-field PIN entry dialog whose mode picks the texts: mode 0 uses the unlock title and prompt,
 * while other modes use a new-PIN prompt with one of two titles. Each of the first three fields
 * moves focus to the next once it holds text. Any change to the fourth field joins all four,
 * parses them to an int and either reports it through PinCallback and dismisses, or, in mode 2
 * with a value other than expectedPin, shows an error alert whose Ok clears the fields for another
 * try. The close button reports false with pin 0.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PinUnlockDialog extends Dialog {
    private EditText pinField1;
    private EditText pinField2;
    private EditText pinField3;
    private EditText pinField4;
    private Button closeButton;
    private Activity activity;
    private Context context;
    private int mode;
    private PinCallback callback;
    /**
     * Read only in mode 2, where the entered PIN has to equal it.
     */
    private int expectedPin;
    @SuppressWarnings("unused")
    final Handler handler = new Handler();

    /**
     * An empty or non-numeric value gives 0. Leading zeros are lost, so entries 0042 and 42 both
     * give 42, and 0000 gives 0.
     */
    private int parsePin(String value) {
        int result;
        try {
            result = Integer.parseInt(value == "" ? "0" : value);
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Field 4 is cleared last, so when its watcher fires the other three are already empty and its
     * length check returns early; clearing it first would re-check the leftover digits. Focus goes
     * back to the first field so the chain restarts at the first digit.
     */
    private void clearFields() {
        pinField1.setText("");
        pinField2.setText("");
        pinField3.setText("");
        pinField4.setText("");
        pinField1.requestFocus();
    }

    public PinUnlockDialog(Context context, int mode, Activity activity, PinCallback callback, int expectedPin) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.callback = callback;
        this.mode = mode;
        this.expectedPin = expectedPin;
    }

    public interface PinCallback {
        void onPinResult(Boolean validated, int pin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unlock);
        this.setCancelable(false);

        TextView titleText = (TextView) findViewById(R.id.TextUnlock);
        TextView promptText = (TextView) findViewById(R.id.TextSaisiePwd);

        int promptRes;
        if (mode == 0) {
            titleText.setText(R.string.ETextUnlock);
            promptRes = R.string.ETextSaisiePwd;
        } else {
            titleText.setText(mode == 1 ? R.string.ETextUnlockConfig : R.string.ETextUnlockConfigConfirm);
            promptRes = R.string.ETextSaisieNewPwd;
        }
        promptText.setText(promptRes);

        closeButton = (Button) findViewById(R.id.buttonCloseUnlock);
        closeButton.setOnClickListener(new ClosePinListener());
        pinField1 = (EditText) findViewById(R.id.editTextPwd1);
        pinField2 = (EditText) findViewById(R.id.editTextPwd2);
        pinField3 = (EditText) findViewById(R.id.editTextPwd3);
        pinField4 = (EditText) findViewById(R.id.editTextPwd4);
        pinField1.requestFocus();
        // Keeps the soft keyboard shown, since the fields are filled only by typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        pinField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any non-empty text moves focus on; deleting the field to empty leaves focus where it
            // is.
            public void afterTextChanged(Editable s) {
                if (pinField1.getText().toString().length() > 0)
                    pinField2.requestFocus();
            }
        });

        pinField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (pinField2.getText().toString().length() > 0)
                    pinField3.requestFocus();
            }
        });

        pinField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (pinField3.getText().toString().length() > 0)
                    pinField4.requestFocus();
            }
        });

        pinField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every change to the fourth field, even if earlier fields are empty: a single
            // 7 typed only in field 4 gives pin 7.
            public void afterTextChanged(Editable s) {
                String fullPin = pinField1.getText().toString() + pinField2.getText().toString()
                        + pinField3.getText().toString() + pinField4.getText().toString();
                if (fullPin.length() == 0)
                    return;
                int pin = parsePin(fullPin);
                // Confirmation mode: the new PIN must match the one entered before
                if (mode == 2 && pin != expectedPin) {
                    // The PIN dialog stays open under this alert, and only Ok's clearFields resets
                    // the input.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(R.drawable.aide);
                    alertDialog.setTitle(R.string.TextErreur);
                    alertDialog.setMessage(R.string.TextPwdConfirmNotValide);
                    alertDialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    clearFields();
                                }
                            });
                    alertDialog.show();
                } else {
                    // Outside mode 2 no comparison is made here, so any entered PIN is reported as
                    // validated.
                    callback.onPinResult(true, pin);
                    dismiss();
                }
            }
        });
    }

    private class ClosePinListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An entered 0000 also yields pin 0, so only the false flag marks a cancel.
            callback.onPinResult(false, 0);
            dismiss();
        }
    }
}
