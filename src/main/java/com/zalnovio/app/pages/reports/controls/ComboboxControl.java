/*
 * Builds a spinner-backed choice field for a report form whose entries depend on the control's sub
 * type: a fixed gender list, country or state lists read from XML resources, or the control's own
 * items. Each filler adds a display caption to the adapter and the matching value to mKeys in the
 * same order, so one spinner position indexes both. The selection listener keeps mSelectedKey in
 * step with the spinner. getControlData and isValid read that key and treat each sub type's "not
 * specified" key as no answer.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComboboxControl extends ReportsControl {
    /**
     * Value key of the row the spinner last reported as selected; null until onItemSelected first
     * runs.
     */
    private String mSelectedKey;
    /**
     * Kept parallel to the adapter's entries: index i holds the value for caption i.
     */
    private List<String> mKeys = new ArrayList<String>();

    /**
     * These keys only act as "no answer" if the state and country XML resources contain a value
     * equal to them.
     */
    private static final String STATE_NOT_SPECIFIED = "STATE_NOT_SPECIFIED";
    private static final String COUNTRY_NOT_SPECIFIED = "COUNTRY_NOT_SPECIFIED";

    private static final String GENDER_SUB_TYPE = "gender";
    private static final String GENDER_NOT_SPECIFIED = "NotSpecified";
    private static final String GENDER_MALE = "Male";
    private static final String GENDER_FEMALE = "Female";

    private static final String COUNTRY_SUB_TYPE = "country";

    private static final String STATE_SUB_TYPE = "state";

    public ComboboxControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);
    }

    public View createControl(LayoutInflater inflater, ViewGroup container, boolean isRtl) {
        int layoutId;
        if (isRtl) {
            layoutId = R.layout.report_page_control_combobox_rtl;
        } else {
            layoutId = R.layout.report_page_control_combobox;
        }

        mViewAq = new AQuery(inflater.inflate(layoutId, container, false));

        String subType = mControlData.getSubType();

        Spinner spinner = mViewAq.find(R.id.report_control_combobox_spinner).getSpinner();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mKeys because the adapter and mKeys were filled
                // in lockstep.
                mSelectedKey = mKeys.get(position);

                LayoutApplier.getInstance().applyColors(view);

                // Removes the padding and error background that isValid may have set, so any new
                // choice drops the error look.
                mViewAq.getView().setPadding(0, 0, 0, 0);
                mViewAq.background(0);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        int spinnerLayoutId;
        int dropdownLayoutId;
        if (isRtl) {
            spinnerLayoutId = R.layout.report_page_control_combobox_layout_rtl;
            dropdownLayoutId = R.layout.report_page_control_combobox_list_item_rtl;
        } else {
            spinnerLayoutId = R.layout.report_page_control_combobox_layout;
            dropdownLayoutId = R.layout.report_page_control_combobox_list_item;
        }

        // The first resource styles the closed spinner row; the dropdown resource set below styles
        // the open list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(spinner.getContext(), spinnerLayoutId);
        arrayAdapter.setDropDownViewResource(dropdownLayoutId);

        // Any sub type other than state, country or gender, including null, falls back to the
        // control's own items.
        if (STATE_SUB_TYPE.equals(subType)) {
            putStates(arrayAdapter);
        } else if (COUNTRY_SUB_TYPE.equals(subType)) {
            putCountries(arrayAdapter);
        } else if (GENDER_SUB_TYPE.equals(subType)){
            putGenders(arrayAdapter);
        } else {
            putItems(arrayAdapter);
        }

        spinner.setAdapter(arrayAdapter);

        return mViewAq.getView();
    }

    private void putItems(ArrayAdapter<String> arrayAdapter) {
        LocalizationManager localizationManager = LocalizationManager.getInstance();

        List<ReportsPageData.ReportsPageTab.ControlItem> items = mControlData.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i ++) {
                ReportsPageData.ReportsPageTab.ControlItem item  = items.get(i);
                String caption = item.getCaption();

                // captions starting with "$" are localization keys
                if (caption != null && caption.startsWith("$")) {
                    // The leading $ is stripped before lookup, so "$Yes" is looked up as "Yes". A
                    // null caption is added as is.
                    caption = localizationManager.getTranslatedString(caption.substring(1), null);
                }

                arrayAdapter.add(caption);

                // The value is added even when the caption is null, which keeps both lists
                // aligned.
                mKeys.add(item.getValue());
            }
        }
    }

    private void putCountries(ArrayAdapter<String> arrayAdapter) {
        putFromFile("countries", arrayAdapter);
    }

    private void putStates(ArrayAdapter<String> arrayAdapter) {
        putFromFile("states", arrayAdapter);
    }

    private void putFromFile(String fileName, ArrayAdapter<String> arrayAdapter) {
        Context context = mViewAq.getContext();
        // The resource is looked up by name at run time. A result of 0 means there is no such XML
        // resource, so nothing is added and the spinner stays empty.
        int fileId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
        LocalizationManager localizationManager = LocalizationManager.getInstance();

        if (fileId != 0) {
            XmlResourceParser xmlResourceParser = context.getResources().getXml(fileId);
            try {
                int eventType = xmlResourceParser.getEventType();

                // Walks the pull-parser events. On each caption or value start tag it steps once
                // to the text event inside that tag.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String tagName = xmlResourceParser.getName();

                        if (tagName.equals("caption")) {
                            xmlResourceParser.next();
                            // The first character of the caption text is dropped before lookup,
                            // the same way putItems treats $-prefixed captions.
                            arrayAdapter.add(localizationManager.getTranslatedString(xmlResourceParser.getText().substring(1), null));
                        } else if (tagName.equals("value")) {
                            xmlResourceParser.next();
                            mKeys.add(xmlResourceParser.getText());
                        }
                    }
                    eventType = xmlResourceParser.next();
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {

            }

            xmlResourceParser.close();
        }
    }

    /**
     * Fixed three-entry list with NotSpecified first, so clear, which selects position 0, puts
     * gender back in the no-answer row.
     */
    private void putGenders(ArrayAdapter<String> arrayAdapter) {
        arrayAdapter.add(LocalizationManager.getInstance().getTranslatedString("GenderNotSpecified", null));
        mKeys.add(GENDER_NOT_SPECIFIED);

        arrayAdapter.add(LocalizationManager.getInstance().getTranslatedString("GenderMale", null));
        mKeys.add(GENDER_MALE);

        arrayAdapter.add(LocalizationManager.getInstance().getTranslatedString("GenderFemale", null));
        mKeys.add(GENDER_FEMALE);
    }

    @Override
    public Object getControlData() {
        // A not-specified choice is sent as an empty string. Otherwise the selected key is sent,
        // which is null if no selection has been reported.
        return isNotSpecified() ? "" : mSelectedKey;
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        // Only mandatory controls can fail, and only on a not-specified key. A custom item list
        // never fails here because isNotSpecified matches only the three sub types.
        if (mControlData.isMandatory() && isNotSpecified()) {
            isValid = false;

            // The 2 dp padding lets the thick error background show around the spinner.
            // onItemSelected resets both.
            int padding = Utils.UI.convertDpToPx(2);
            mViewAq.getView().setPadding(padding, padding, padding, padding);
            mViewAq.background(R.drawable.field_error_bg_thick);
        }

        return isValid;
    }

    private boolean isNotSpecified() {
        // && binds tighter than ||, so this is true when any one sub type is paired with its own
        // not-specified key.
        return GENDER_SUB_TYPE.equals(mControlData.getSubType()) && GENDER_NOT_SPECIFIED.equals(mSelectedKey) ||
                COUNTRY_SUB_TYPE.equals(mControlData.getSubType()) && COUNTRY_NOT_SPECIFIED.equals(mSelectedKey) ||
                STATE_SUB_TYPE.equals(mControlData.getSubType()) && STATE_NOT_SPECIFIED.equals(mSelectedKey);
    }

    @Override
    public void clear() {
        // Selects the first row; for gender that is the NotSpecified entry.
        mViewAq.find(R.id.report_control_combobox_spinner).getSpinner().setSelection(0);
    }

}
