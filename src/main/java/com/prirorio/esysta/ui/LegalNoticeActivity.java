package com.prirorio.esysta.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prirorio.esysta.R;

/**
 * The legal notice: the app, its contact, its terms of use and privacy policy. Opened from the settings; the up arrow goes back to them.
 */
public class LegalNoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitleResId());

        TextView text = findViewById(R.id.text);
        text.setText(Html.fromHtml(getString(getTextResId()), Html.FROM_HTML_MODE_LEGACY));
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected int getTitleResId() {
        return R.string.pref_title_legal_notice;
    }

    protected int getTextResId() {
        return R.string.legal_notice_text;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
