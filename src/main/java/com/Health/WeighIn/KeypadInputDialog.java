/*
 * On-screen numeric keypad dialog that edits one text value and returns it through InputCallback.
 * Digit and point keys append their button label, the back key drops the last character and clear
 * empties the field. Close and validate both report the current text with a validated flag and the
 * view given to the constructor, then dismiss. That view is not touched here; it only travels back
 * to the callback unchanged.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class KeypadInputDialog extends Dialog {
    private View anchorView;
    private String title;
    private String initialValue;
    private InputCallback callback;
    private EditText valueField;
    private Button validateButton;
    private Button closeButton;
    private Activity activity;

    public KeypadInputDialog(Context context, String initialValue, String title, InputCallback callback, Activity activity, View view) {
        super(context);
        this.initialValue = initialValue;
        this.title = title;
        anchorView = view;
        this.callback = callback;
        this.activity = activity;
    }

    public interface InputCallback {
        void onInputResult(Boolean validated, String value, View view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogsaisie);
        this.setCancelable(false);
        closeButton = (Button) findViewById(R.id.buttonCloseSaisie);
        validateButton = (Button) findViewById(R.id.buttonValiderSaisie);
        valueField = (EditText) findViewById(R.id.ValeurSaisie);
        closeButton.setOnClickListener(new CancelInputListener());
        validateButton.setOnClickListener(new ValidateInputListener());

        Button clearButton = (Button) findViewById(R.id.buttonToucheCLR);
        clearButton.setOnClickListener(new ClearInputListener());

        TextView titleText = (TextView) findViewById(R.id.DialogSaisieTitre);
        // An empty title falls back to the default prompt string; title must not be null, since
        // length() is called on it directly.
        titleText.setText(title.length() == 0 ? activity.getString(R.string.DialogSaisieText) : title);

        Button key1 = (Button) findViewById(R.id.buttonTouche1);
        key1.setOnClickListener(new KeypadDigitListener());
        Button key2 = (Button) findViewById(R.id.buttonTouche2);
        key2.setOnClickListener(new KeypadDigitListener());
        Button key3 = (Button) findViewById(R.id.buttonTouche3);
        key3.setOnClickListener(new KeypadDigitListener());
        Button key4 = (Button) findViewById(R.id.buttonTouche4);
        key4.setOnClickListener(new KeypadDigitListener());
        Button key5 = (Button) findViewById(R.id.buttonTouche5);
        key5.setOnClickListener(new KeypadDigitListener());
        Button key6 = (Button) findViewById(R.id.buttonTouche6);
        key6.setOnClickListener(new KeypadDigitListener());
        Button key7 = (Button) findViewById(R.id.buttonTouche7);
        key7.setOnClickListener(new KeypadDigitListener());
        Button key8 = (Button) findViewById(R.id.buttonTouche8);
        key8.setOnClickListener(new KeypadDigitListener());
        Button key9 = (Button) findViewById(R.id.buttonTouche9);
        key9.setOnClickListener(new KeypadDigitListener());
        Button key0 = (Button) findViewById(R.id.buttonTouche0);
        key0.setOnClickListener(new KeypadDigitListener());
        Button keyDot = (Button) findViewById(R.id.buttonTouchePoint);
        keyDot.setOnClickListener(new KeypadDigitListener());
        Button keyBack = (Button) findViewById(R.id.buttonToucheBack);
        keyBack.setOnClickListener(new BackspaceListener());
        // The caller's value is set last, after all listeners are attached; the keys then append
        // to it rather than replace it.
        valueField.setText(this.initialValue);
    }

    /**
     * One listener serves all eleven keys, 0 to 9 and the point, by appending the pressed button's
     * own label, so the layout's key text decides what is typed. Nothing is checked here: pressing
     * 7, point, point yields "7..", and the callback gets that raw text.
     */
    private class KeypadDigitListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            valueField.setText(valueField.getText() + b.getText().toString());
        }
    }

    private class CancelInputListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancel still passes the edited text, so the callback has to look at the validated
            // flag to ignore it.
            callback.onInputResult(false, valueField.getText().toString(), anchorView);
            dismiss();
        }
    }

    private class ValidateInputListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onInputResult(true, valueField.getText().toString(), anchorView);
            dismiss();
        }
    }

    private class ClearInputListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            valueField.setText("");
        }
    }

    private class BackspaceListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            String current = valueField.getText().toString();
            String newText = "";
            // Copies every character except the last, so "72.5" becomes "72."; for an empty field
            // the bound is -1, the loop never runs and the field stays empty.
            for (int i = 0; i < current.length() - 1; i++) {
                newText += String.format("%c", current.charAt(i));
            }
            valueField.setText(newText);
        }
    }
}
