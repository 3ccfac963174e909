/*
 * An edit text that catches the back key before the keyboard does and reports it as a
 * BackPressEvent posted through the application's repository.
 */
package com.prirorio.esysta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.prirorio.esysta.Application;

import app.events.BackPressEvent;

public class KeyBackEditText extends AppCompatEditText {
    public KeyBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // One press posts once, on key up.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                Application.getInstance().getRepository().post(new BackPressEvent());
            }
            // Both down and up are consumed, so neither the keyboard nor the system acts on back.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
