/*
 * Stand-in for the lib_zxing library's activity.CaptureFragment (camera QR capture needs a
 * device; there is no camera here). Shows the layout set by CodeUtils.setFragmentArgs and, in
 * place of the camera preview, a text field where the user enters the code the camera would
 * read; "OK" reports it to the AnalyzeCallback (an empty entry reports onAnalyzeFailed).
 * A test can hand in the code instead through the system property "zxing.capture.text":
 * it is reported once, when the fragment resumes, and then cleared.
 */
package com.uuzuche.lib_zxing.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {
    static final String TEST_INPUT_PROPERTY = "zxing.capture.text";

    private CodeUtils.AnalyzeCallback analyzeCallback;
    private EditText input;

    public CaptureFragment() {
    }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Bundle args = getArguments();
        int layoutId = args != null ? args.getInt(CodeUtils.LAYOUT_ID, 0) : 0;
        if (layoutId != 0) {
            root.addView(inflater.inflate(layoutId, root, false));
        }
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint("Code");
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button ok = new Button(inflater.getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> report(input.getText().toString().trim()));
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        String given = System.getProperty(TEST_INPUT_PROPERTY);
        if (given != null) {
            System.clearProperty(TEST_INPUT_PROPERTY);
            final String text = given.trim();
            if (getView() != null) getView().post(() -> report(text));
        }
    }

    private void report(String text) {
        if (analyzeCallback == null || !isAdded()) return;
        if (text.isEmpty()) {
            analyzeCallback.onAnalyzeFailed();
        } else {
            analyzeCallback.onAnalyzeSuccess(null, text);
        }
    }
}
