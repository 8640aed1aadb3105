/*
 * Provides a free-text report field whose hint is the caption and whose keyboard follows the sub
 * type: phone for tel, email-address text for email. isValid marks a mandatory blank field, or a
 * non-blank invalid email, with an error icon and a localized message. Any typing clears that
 * error through the text watcher, and the value sent is the raw text.
 */
package com.zalnovio.app.pages.reports.controls;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import java.util.HashMap;

public class InputTextControl extends ReportsControl {
    private static final String EMAIL_SUB_TYPE = "email";
    private static final String PHONE_SUB_TYPE = "tel";

    public InputTextControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);
    }

    public View createControl(LayoutInflater inflater, ViewGroup container, boolean isRtl) {
        // One layout serves both directions; isRtl is not used here.
        mViewAq = new AQuery(inflater.inflate(R.layout.report_page_control_inputtext, container, false));

        mViewAq.getEditText().setHint(mControlData.getCaption());

        // Sub types other than tel and email keep the layout's own input type.
        if (PHONE_SUB_TYPE.equals(mControlData.getSubType())) {
            mViewAq.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (EMAIL_SUB_TYPE.equals(mControlData.getSubType())) {
            mViewAq.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        mViewAq.getEditText().addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit removes the error that isValid set.
                mViewAq.getEditText().setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        return mViewAq.getView();
    }

    @Override
    public Object getControlData() {
        // Returns the field's current text untrimmed, so blank text is sent as it is.
        return mViewAq.getText();
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        EditText editText = mViewAq.getEditText();
        String text = editText.getText().toString();

        // The mandatory check runs first, so an empty mandatory email field gets the
        // required-field message rather than the email message.
        if (mControlData.isMandatory() && Utils.Strings.isBlankString(text)) {
            isValid = false;

            HashMap<String, String> controlNameMap = new HashMap<String, String>();
            // The caption is passed under the key "name" for the translated message.
            controlNameMap.put("name", mControlData.getCaption());

            Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
            // Bounds are set so setError can draw the icon at its natural size.
            errorDrawable.setBounds(0, 0 ,errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

            editText.setError(LocalizationManager.getInstance().getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errorDrawable);
        } else if (EMAIL_SUB_TYPE.equals(mControlData.getSubType())) {
            // An optional email field may stay blank; only text that is present is checked for
            // email form.
            if(!Utils.Strings.isBlankString(text) && !Utils.Strings.isValidEmail(text)) {
                isValid = false;

                Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
                errorDrawable.setBounds(0, 0 ,errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

                editText.setError(LocalizationManager.getInstance().getTranslatedString("ReportsInvalidEmail", null), errorDrawable);
            }
        }

        return isValid;
    }

    @Override
    public void clear() {
        // Setting empty text also fires the watcher, which clears any error.
        mViewAq.text("");
    }

}
