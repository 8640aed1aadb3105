/*
 * Shows the app info screen in the layout for the app's text direction: the app icon, its label, a
 * translated version line with the version name filled in, and a share button. The share button
 * gets a SocialInfo that generateShareInfo composes from app data, brand settings and translated
 * strings, and colors are applied once everything is bound.
 */
package com.zalnovio.app.pages.aboutus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.HashMap;

public class AboutUsInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();

        View root = layoutInflater.inflate(isRtl ? R.layout.about_us_fragment_info_rtl
                : R.layout.about_us_fragment_info_ltr, null);

        // "versionName" is the parameter name the translated version string receives.
        HashMap<String, String> versionMap = new HashMap<String, String>();
        versionMap.put("versionName", Utils.getApplicationVersion());

        AQuery binder = new AQuery(root);
        binder.id(R.id.icon).image(AppData.getInstance().getAppIcon());
        binder.id(R.id.title).text(AppData.getInstance().getAppLabel());
        binder.id(R.id.description).text(
                LocalizationManager.getInstance().getTranslatedString(
                        "HtmlTextAboutUsInfoVersion",
                        versionMap
                )
        );

        Utils.UI.addShareButton(generateShareInfo(), binder, getActivity(),
            LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextShareAppButtonText", null
            ),
            null
        );

        LayoutApplier.getInstance().applyColors(root);

        return root;
    }

    /**
     * Builds the share content: the app link as URL, a translated subject, body and short title,
     * and an email body assembled from plain-text parts separated by blank lines.
     */
    private SocialInfo generateShareInfo() {
        AppData data = AppData.getInstance();

        String appName = data.getAppLabel();

        // One parameter map is reused: it holds appName for the body and short title, and is
        // cleared before each later translation so that string receives only its own parameter.
        HashMap<String, String> translationParamMap = new HashMap<String, String>();
        translationParamMap.put("appName", appName);

        String appLink = data.getAppLink();
        String brandLink = data.getAppSettings().getBrand().getLink();
        String brandName = data.getAppSettings().getBrand().getName();

        SocialInfo info = new SocialInfo();

        info.setUrl(appLink);
        info.setTitle(LocalizationManager.getInstance().getTranslatedString(
                "SShareAppMailSubject", null
        ));
        info.setShortDesc(LocalizationManager.getInstance().getTranslatedString(
                "SShareAppMailBody", translationParamMap
        ));
        info.setTwitterTitle(LocalizationManager.getInstance().getTranslatedString(
                "SShareApp", translationParamMap
        ));

        // Body order: short description with html tags stripped, the URL, the applink line when
        // the app link is not blank, then the brand line, each part after a blank line.
        StringBuilder sb = new StringBuilder(Utils.Strings.stripHTMLTags(info.getShortDesc()));

        if (!Utils.Strings.isBlankString(info.getUrl())) {
            sb.append("\n\n").append(info.getUrl());
        }

        if (!Utils.Strings.isBlankString(appLink)) {
            translationParamMap.clear();
            translationParamMap.put("appLink", appLink);

            sb.append("\n\n").append(LocalizationManager.getInstance()
                    .getTranslatedString("SShareMailApplinkSimple",
                            translationParamMap));
        }

        // The brand line needs brand app links to be shown and a non-blank brand name; ": " and
        // the brand link follow only when that link is not blank too.
        if (data.getAppSettings().getBrand().isShowAppLinks() && !Utils.Strings.isBlankString(brandName)) {
            translationParamMap.clear();
            translationParamMap.put("brand", brandName);

            sb.append("\n\n").append(LocalizationManager.getInstance().getTranslatedString(
                    "SShareMailPowerByBrand", translationParamMap));

            if (!Utils.Strings.isBlankString(brandLink)) {
                sb.append(": ").append(brandLink);
            }
        }

        info.setEmailBody(sb.toString());

        return info;
    }
}
