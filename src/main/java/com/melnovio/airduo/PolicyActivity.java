/*
 * Shows the bundled privacy policy in a WebView with an agree checkbox and a Next button. Next
 * stays disabled until the box is checked. Each toggle stores the choice in AppSettings, and Next
 * opens MainActivity.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

public class PolicyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button nextStepButton;
    private CheckBox agreeCheck;
    private WebView policyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_activity_layout);
        nextStepButton = (Button) findViewById(R.id.next_step_button);
        // Stays disabled until onCheckedChanged sees the box checked.
        nextStepButton.setEnabled(false);
        nextStepButton.setOnClickListener(this);
        agreeCheck = (CheckBox) findViewById(R.id.check);
        agreeCheck.setOnCheckedChangeListener(this);

        policyView = (WebView)findViewById(R.id.web_view);
        WebSettings webSettings= policyView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        policyView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(agreeCheck)) {
            // Unchecking stores false as well, so the setting follows the box.
            AppSettings.getInstance(this).setPolicyAccepted(isChecked);
            nextStepButton.setEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(nextStepButton)) {
            Intent intent = new Intent(this, MainActivity.class);
            // This activity is not finished here, so it stays on the back stack under
            // MainActivity.
            startActivity(intent);
        }
    }
}
