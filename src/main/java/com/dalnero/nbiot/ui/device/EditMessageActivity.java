/*
 * Lets the user edit one text value passed in the "content" extra, with the "name" and
 * "description" extras shown as the title and the explanation. A clear button empties the field
 * and is shown only while the field has text. Tapping a back view returns the text as the
 * "message" extra with RESULT_OK, but only when the text is not empty.
 */
package com.dalnero.nbiot.ui.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class EditMessageActivity extends BaseActivity {
    private EditText etContent;
    /**
     * Starts as the "content" extra and fills the field, but later edits do not update it.
     */
    private String description;
    private ImageView clearMsg;

    @SuppressLint({"MissingInflatedId", "NonConstantResourceId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_message);
        applyInsets(findViewById(R.id.root));
        String name = getIntent().getStringExtra("name");
        TextView title_txt=findViewById(R.id.edit_message_title);
        title_txt.setText(name);
        String description = getIntent().getStringExtra("description");
        TextView descriptionTxt=findViewById(R.id.edit_message_txt);
        descriptionTxt.setText(description);
        etContent = findViewById(R.id.nb_edit_message);
        clearMsg=findViewById(R.id.nb_edit_clear);
        this.description = getIntent().getStringExtra("content");
        etContent.setText(this.description);
        // Shown up front even if "content" was empty or missing; the watcher only corrects it
        // after the first edit.
        clearMsg.setVisibility(View.VISIBLE);

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the last character hides the clear button, and typing one shows it
                // again.
                if (TextUtils.isEmpty(s.toString())) {
                    clearMsg.setVisibility(View.GONE);
                }else{
                    clearMsg.setVisibility(View.VISIBLE);
                }
            }
        });

        clearMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which hides this button.
                etContent.setText("");
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.nb_alert_backprox_button:
            case R.id.nb_alert_backprox_button_bg:
                // An empty field finishes without setting a result, so the caller gets the default
                // cancelled result instead of an empty message.
                if (!TextUtils.isEmpty(etContent.getText().toString())) {
                    Intent intent = new Intent();
                    intent.putExtra("message", etContent.getText().toString());
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            default:
                break;
        }
    }

}
