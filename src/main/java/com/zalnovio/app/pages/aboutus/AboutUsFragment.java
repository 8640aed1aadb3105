/*
 * Builds the about-us page view from the controller's AboutUsPageData: a description pane with
 * image, name, title, about text and description, and a features pane with one item per list entry
 * (text, html, list or opening hours). A row of icon links goes above the features when the list
 * has entries, otherwise under the description, and the features container is then removed from
 * the root. The multi-pane flag, set before onCreateView, picks a single-pane layout or a two-pane
 * one for the text direction. Pane weights follow orientation on every configuration change. All
 * icon links are spans on one TextView.
 */
package com.zalnovio.app.pages.aboutus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;

import java.util.Collections;
import java.util.List;

public class AboutUsFragment extends Fragment implements IMultiPaneSupport {

    private static final String TAG = "AboutUsFragment";

    /**
     * Where the icon link row goes: ACTIONS_ON_FEATURES puts it at the top of the features list,
     * ACTIONS_ON_DESCRIPTION appends it to the description; placeActionsOn chooses.
     */
    private static final int ACTIONS_ON_DESCRIPTION = 0;
    private static final int ACTIONS_ON_FEATURES    = 1;

    /**
     * Set through setMultiPaneDisplay and false by default, which gives the single-pane layout; it
     * must be set before onCreateView because it picks the inflated layout and the pane weights.
     */
    private boolean mMultiPaneSupport;

    /**
     * Read once in the constructor; mGravity is the alignment applied to every text view the
     * fragment fills.
     */
    private boolean mIsRtl;
    private int mGravity;

    /**
     * Pixel sizes from dimension resources: each icon link is drawn mActionItemIconSize square
     * with mActionItemPadding on both sides.
     */
    private int mActionItemIconSize;
    private int mActionItemPadding;

    /**
     * The inflated page view; setPaneByConfiguration, loadDescriptionImage and buildHTMLItem use
     * it, so they rely on onCreateView having run.
     */
    private View root;

    /**
     * The text direction is read from the app layout metadata at construction, so a later
     * direction change is seen only by fragments created afterwards.
     */
    public AboutUsFragment() {
        AppData appData = AppData.getInstance();
        mIsRtl = appData.getAppLayout().getMeta().isRtl();
        mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Single-pane layout by default; the multi-pane flag switches to the multi-pane layout for
        // the current text direction.
        int id = R.layout.about_us_container;
        if (isMultiPaneDisplay()) {
            if (mIsRtl) {
                id = R.layout.about_us_container_multi_pane_rtl;
            } else {
                id = R.layout.about_us_container_multi_pane_ltr;
            }
        }
        root = layoutInflater.inflate(id, viewGroup, false);

        // Read before buildDescription and buildFeatures, since buildHeader creates the icon spans
        // from these sizes.
        mActionItemPadding = getResources().getDimensionPixelSize(R.dimen.about_us_action_item_padding);
        mActionItemIconSize = getResources().getDimensionPixelSize(R.dimen.about_us_action_item_icon_size);

        // Needs a "page_index" argument and a ConduitFragAct host, and the controller at that
        // index must hold AboutUsPageData or the cast throws.
        int index = getArguments().getInt("page_index");
        BasePageController controller = ((ConduitFragAct) getActivity()).getController(index);

        AboutUsPageData pageData = (AboutUsPageData) controller.getPageData();
        AboutUsPageData.AboutUsDetails info = pageData.getInfoDetails();
        // Description is built first: when the icon row goes on the description it removes the
        // features container from root, and buildFeatures afterwards only finds views still
        // attached.
        buildDescription(root, info);
        buildFeatures(root, info);
        // Applies the pane weights for the current orientation once the containers are filled.
        setPaneByConfiguration(getResources().getConfiguration());

        // Runs after all content, including any tag buildHTMLItem sets on the description
        // container, is in root.
        LayoutApplier.getInstance().applyColors(root);

        // The divider image is replaced only when the view exists, is an ImageView and the shadow
        // color is non-zero; otherwise the layout's own drawable stays.
        View divider = root.findViewById(R.id.screen_divider);
        if (divider != null && divider instanceof ImageView) {
            int shadowColor = LayoutApplier.getInstance().getDefaultBgShadowColorForTag("clr_navSidebar_scrnDiv_bg");
            if (shadowColor != 0) {
                ((ImageView) divider).setImageDrawable(Utils.UI.createDrawableForScreenDivider(shadowColor, mIsRtl));
            }
        }

        return root;
    }

    /**
     * Only the pane weights are reapplied on rotation; the content is not rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPaneByConfiguration(newConfig);
    }

    private void setPaneByConfiguration(Configuration conf) {
        if (isMultiPaneDisplay()) {
            View descriptionContainer = root.findViewById(R.id.about_us_description_container);
            View featuresContainer = root.findViewById(R.id.about_us_features_container);
            float descWeight;
            float featWeight;

            // Landscape gives weights 1 and 2, so the description takes a third of the width;
            // portrait and any other orientation give 0.45 and 0.55, a sum of 1.0.
            switch (conf.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    descWeight = 1;
                    featWeight = 2;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                default:
                    descWeight = 0.45f;
                    featWeight = 0.55f;
            }

            // Nothing changes unless both containers exist and root is a LinearLayout; each
            // container's layout params are cast to LinearLayout.LayoutParams, so it must sit in a
            // LinearLayout.
            if (descriptionContainer != null && featuresContainer != null && root instanceof LinearLayout) {
                // weight sum is set explicitly so the pane weights stay consistent with the layout
                ((LinearLayout) root).setWeightSum(descWeight + featWeight);

                ((LinearLayout.LayoutParams) descriptionContainer.getLayoutParams()).weight = descWeight;
                ((LinearLayout.LayoutParams) featuresContainer.getLayoutParams()).weight = featWeight;
            }
        }
    }

    /**
     * A blank URL leaves the layout's image as inflated; otherwise the image is fetched with
     * memory and file caching, no target width and no fallback image.
     */
    private void loadDescriptionImage(View root, final String url) {
        if (!Utils.Strings.isBlankString(url)) {
            AQuery binder = new AQuery(root);

            binder.id(R.id.image).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
                // Overriding callback means the bitmap is set here explicitly; requestLayout lets
                // the ImageView resize to the loaded bitmap.
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    iv.setImageBitmap(bm);
                    iv.requestLayout();
                }
            });
        }
    }

    /**
     * Returns ACTIONS_ON_FEATURES only for non-null info with a non-empty list; null info, a null
     * list or an empty list all give ACTIONS_ON_DESCRIPTION.
     */
    private static int placeActionsOn(AboutUsPageData.AboutUsDetails info) {
        if (info != null && info.getList() != null && info.getList().size() > 0) {
            return ACTIONS_ON_FEATURES;
        }

        return ACTIONS_ON_DESCRIPTION;
    }

    /**
     * With null info the description pane is left as inflated; each text view with a blank value
     * is hidden by setTextIfNotEmpty.
     */
    private void buildDescription(View view, AboutUsPageData.AboutUsDetails info) {
        if (info != null) {
            // Uses the field root rather than the view parameter; onCreateView passes root for
            // both.
            loadDescriptionImage(root, info.getImgUrl());

            setTextIfNotEmpty(view, R.id.name, info.getName());
            setTextIfNotEmpty(view, R.id.title, info.getTitle());
            setTextIfNotEmpty(view, R.id.about, info.getAbout());

            TextView descriptionHeader = (TextView)view.findViewById(R.id.description_title);
            // The description header gets its translated title only when the description text was
            // actually set, and is hidden otherwise.
            if (setTextIfNotEmpty(view, R.id.description, info.getDescription())) {
                if (descriptionHeader != null) {
                    descriptionHeader.setText(LocalizationManager.getInstance().getTranslatedString(
                            "HtmlTextLinksDescriptionTitle", null));
                    descriptionHeader.setGravity(mGravity);
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
            }

            // With an empty features list the icon row is appended to the description container,
            // and only once it has been added is the features container removed so no empty
            // features pane remains.
            if (placeActionsOn(info) == ACTIONS_ON_DESCRIPTION) {
                Context context = view.getContext();
                ViewGroup descriptionsContainer = (ViewGroup)view.findViewById(
                        R.id.about_us_description);

                View item = buildHeader(context, info, ACTIONS_ON_DESCRIPTION);
                if (descriptionsContainer != null && item != null) {
                    descriptionsContainer.addView(item);

                    View actionsContainer = view.findViewById(
                            R.id.about_us_features_container);

                    if (actionsContainer != null && view instanceof ViewGroup) {
                        ((ViewGroup)view).removeView(actionsContainer);
                    }
                }
            }
        }
    }

    /**
     * Shows the target view with the text and alignment and returns true when data is not blank
     * and the view is a TextView; otherwise hides the view and returns false. A missing view
     * changes nothing and returns false.
     */
    private boolean setTextIfNotEmpty(View root, int targetViewId, String data) {

        boolean  isDataUsed = false;

        View view = root.findViewById(targetViewId);
        if (view != null) {
            if (!Utils.Strings.isBlankString(data) && (view instanceof TextView)) {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(data);
                ((TextView) view).setGravity(mGravity);
                isDataUsed = true;
            } else {
                view.setVisibility(View.GONE);
            }
        }

        return isDataUsed;
    }

    /**
     * The icon row is added first, only when the list is non-empty, then one item per list entry
     * in list order; nothing is built when the actions list view is not found.
     */
    private void buildFeatures(View view, AboutUsPageData.AboutUsDetails info) {
        if (view != null && info != null) {
            LinearLayout actionsList = (LinearLayout)view.findViewById(R.id.about_us_actions);

            if (actionsList != null) {
                Context context = view.getContext();

                if (placeActionsOn(info) == ACTIONS_ON_FEATURES) {
                    View item = buildHeader(context, info, ACTIONS_ON_FEATURES);
                    if (item != null) {
                        actionsList.addView(item);
                    }
                }

                // Masking color passed to each list item's icon callback, read once for the whole
                // list.
                int bgColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_hdlTxt");

                if (info.getList() != null) {
                    for (AboutUsPageData.ListDataItem dataItem : info.getList()) {
                        buildListItem(actionsList, context, dataItem, bgColor);
                    }
                }
            }
        }
    }

    /**
     * Icon links are added in a fixed order: the four link buttons, email, then info. Blank values
     * are skipped, but the info link always has text, so the row is never empty and a view is
     * always returned.
     */
    private View buildHeader(Context context, AboutUsPageData.AboutUsDetails info, int buildArea) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        AboutUsPageData.ActionButtons buttons = info.getButtons();

        buildActionButton(context, spannableStringBuilder, buttons.getTwitter(),
                R.drawable.aboutus_twitter, null);
        buildActionButton(context, spannableStringBuilder, buttons.getFacebook(),
                R.drawable.aboutus_facebook, null);
        buildActionButton(context, spannableStringBuilder, buttons.getLinkedin(),
                R.drawable.aboutus_linkedin, null);
        buildActionButton(context, spannableStringBuilder, buttons.getWebSite(),
                R.drawable.aboutus_link, null);
        // Email becomes a mailto: link; a blank address passes null, which buildActionButton
        // skips.
        buildActionButton(context, spannableStringBuilder,
                Utils.Strings.isBlankString(buttons.getEmail()) ? null : "mailto:" + buttons.getEmail(),
                R.drawable.aboutus_email, null);
        // The info link's text is the literal "info", so it is always built; on tap it looks up
        // the AboutUsController by the "page_index" argument and opens the info fragment through
        // it.
        buildActionButton(context, spannableStringBuilder, "info",
                R.drawable.aboutus_info, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                int index = getArguments().getInt("page_index");
                AboutUsController controller = (AboutUsController) ((ConduitFragAct) getActivity()).getController(
                        index);
                controller.openInfoFragment(getActivity());
            }
        });

        TextView tx = (TextView)LayoutInflater.from(context).inflate(
                R.layout.about_us_share_actions, null);


        // Centered only for the row over the features in multi-pane display; otherwise aligned to
        // the start side of the text direction.
        if (buildArea == ACTIONS_ON_FEATURES && isMultiPaneDisplay()) {
            tx.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            tx.setGravity(mIsRtl ? Gravity.RIGHT : Gravity.LEFT);
        }

        tx.setText(spannableStringBuilder);
        // LinkMovementMethod passes taps to the ClickableSpans; without it the icons would not
        // react.
        tx.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        return tx;
    }

    /**
     * Appends one icon link for a non-blank action: the action string is the span text, fully
     * covered by an image span that draws the icon in its place and by a click span over the same
     * range. Without a responder the click opens the action as a URL through OpenInternalURLSpan
     * with internal browsing requested.
     */
    private void buildActionButton(Context context, SpannableStringBuilder text,
                                   String buttonAction,
                                   int imageRes,
                                   ClickableSpan actionResponder)
    {
        if (!Utils.Strings.isBlankString(buttonAction)) {
            SpannableStringBuilder sp = new SpannableStringBuilder(buttonAction);

            sp.setSpan(new PaddingableImageSpan(context, imageRes, mActionItemPadding,
                    mActionItemIconSize, mActionItemIconSize), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(actionResponder == null
                    ? new OpenInternalURLSpan(buttonAction, true)
                    : actionResponder,
                    0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A space after each run, so a tap on an icon's near edge doesn't reach the run before it.
            text.append(sp).append(' ');
        }
    }

    /**
     * Inflates one feature item for the text direction, loads its icon with a color-masking
     * callback and translates its title key, then fills its container by data type, compared
     * ignoring case: text, html, list or hours. Any other type leaves the container empty, but the
     * item is still added.
     */
    private void buildListItem(LinearLayout actionsList, Context context,
                               AboutUsPageData.ListDataItem dataItem, int maskingBgColor) {
        LayoutInflater inflater = LayoutInflater.from(context);


        View item = inflater.inflate(mIsRtl ? R.layout.about_us_feature_item_rtl
                : R.layout.about_us_feature_item_ltr, null);


        AQuery aq = new AQuery(item);
        aq.id(R.id.icon).image(Utils.UI.getIconUrl(Utils.ABOUT_US_PACEMENT, dataItem.getIconBlack()), true,
                true, 0, 0, Utils.Images.createBitmapCallbackMasking(maskingBgColor));
        aq.id(R.id.title).text(LocalizationManager.getInstance().getTranslatedString(dataItem.getTitle(), null));

        LinearLayout container = (LinearLayout)item.findViewById(R.id.container);
        if (container != null) {
            if (dataItem.getDataType().equalsIgnoreCase("text")) {
                String text = dataItem.getData().getText();

                buildTextItem(inflater, container, text);
            } else if (dataItem.getDataType().equalsIgnoreCase("html")) {
                buildHTMLItem(inflater, container, dataItem.getData().getHtml());
            } else if (dataItem.getDataType().equalsIgnoreCase("list")) {
                // Entries are joined by newlines and the last one is dropped, e.g. ["a", "b"]
                // gives "a\nb\n" then "a\nb"; a missing or empty list still adds an empty text
                // item.
                StringBuilder sb = new StringBuilder();

                if (dataItem.getData()  != null &&
                    dataItem.getData().getList() != null) {
                    for (String listItem : dataItem.getData().getList()) {
                        sb.append(listItem);
                        sb.append('\n');
                    }
                }

                int length = sb.length();
                if (length > 0) {
                    // delete last new line character
                    sb.replace(length - 1, length, "");
                }

                buildTextItem(inflater, container, sb);
            } else if (dataItem.getDataType().equalsIgnoreCase("hours")) {
                LocalizationManager localizationManager = LocalizationManager.getInstance();

                // The always-open flag wins over any hours; otherwise each OpeningHours entry gets
                // its own row, or a translated no-hours text is shown when there are none.
                if (dataItem.getData().isAlwaysOpen()) {
                    buildTextItem(inflater, container,
                                  localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursAlwaysOpen", null));
                } else {
                    List<AboutUsPageData.OpeningHours> openedHours = dataItem.getData().getHours();

                    if (openedHours != null && openedHours.size() > 0) {
                        // Index 0 to 6 holds the translations of _day1s to _day7s; buildHoursItem
                        // picks names by day number modulo 7, so 0 and 7 both give the first name.
                        String[] daysNames = new String[] {
                                localizationManager.getTranslatedString("_day1s", null),
                                localizationManager.getTranslatedString("_day2s", null),
                                localizationManager.getTranslatedString("_day3s", null),
                                localizationManager.getTranslatedString("_day4s", null),
                                localizationManager.getTranslatedString("_day5s", null),
                                localizationManager.getTranslatedString("_day6s", null),
                                localizationManager.getTranslatedString("_day7s", null),
                        };

                        for (AboutUsPageData.OpeningHours openingHour : openedHours) {
                            buildHoursItem(inflater, container, daysNames, openingHour);
                        }
                    } else {
                        buildTextItem(inflater, container,
                                      localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursNoHours", null));
                    }
                }
            }
        }

        actionsList.addView(item);
    }

    /**
     * Takes a CharSequence so the list case can pass its StringBuilder directly.
     */
    private void buildTextItem(LayoutInflater inflater,
                               LinearLayout container,
                               CharSequence text) {
        TextView textView = (TextView)inflater.inflate(R.layout.about_us_item_text, null);
        textView.setGravity(mGravity);
        textView.setText(text);

        container.addView(textView);
    }

    /**
     * Builds an html item shown in a transparent WebView.
     *
     * @param inflater
     * @param container
     * @param html
     */
    private void buildHTMLItem(LayoutInflater inflater,
                               LinearLayout container,
                               String html) {
        WebView webView = (WebView)inflater.inflate(R.layout.about_us_item_html, null);

        StringBuilder style;
        try {
            // The CSS declarations are appended after the transparent background: text color from
            // the layout applier as hex after '#', then the font size. If color conversion throws,
            // the color is left out and only the size is applied.
            style = new StringBuilder("; color: #")
                    .append(Utils.Color.colorToRGB(
                            LayoutApplier.getInstance()
                                    .getDefaultBgColorForTag("clr_contTypeA_txt")));
        } catch (Exception er) {
            Utils.Log.e(TAG, "Error during color conversion: ", er);
            style = new StringBuilder();
        }

        // The dimension is read in string form and its last two characters, the unit, dropped
        // before parsing, so a value such as "18.0sp" gives 18.0 and the CSS "font-size: 18.0px";
        // the string must end in a two-letter unit after a number or parseFloat throws.
        final int stringLength = getResources().getString(R.dimen.text_title_size_1).length();
        String stringDimensions = getResources().getString(R.dimen.text_title_size_1);
        float dimension = Float.parseFloat(stringDimensions.substring(0, stringLength - 2));
        style.append("; font-size: ").append(dimension).append("px");

        // The body background is fully transparent, and with the WebView's own transparent
        // background the item shows the container color behind it.
        StringBuilder fullHtml = new StringBuilder("<html><head></head><body style=\"background-color: rgba(0, 0, 0, 0.00)").append(style).append("\">").append(html).append("</body></html>");
        webView.loadDataWithBaseURL(null, fullHtml.toString(), "text/html", "utf-8", null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Render the WebView in a software layer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // setLayerType exists only from API level 11, hence the version check.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        container.addView(webView);

        // Only when one particular map view class loads and root has no features container is the
        // description container tagged for background coloring; if the class is absent,
        // Class.forName throws and the empty catch leaves the layout unchanged.
        try {
            // check for amazon maps
            Class.forName("com.amazon.geo.maps.MapView");

            if (root.findViewById(R.id.about_us_features_container) == null) {
                // Tag the description container so the layout applier colors its background.
                View view = root.findViewById(R.id.about_us_description_container);

                if (view != null) {
                    view.setTag("clr_contTypeA_bg");
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Adds one row with start and end hour joined by " - " and the day names, where runs of three
     * or more consecutive days become first-last and other days are comma-separated. E.g. days [5,
     * 1, 2, 3] sort to [1, 2, 3, 5] and give daysNames[1]-daysNames[3], daysNames[5]; two
     * consecutive days [1, 2] stay daysNames[1], daysNames[2].
     */
    private void buildHoursItem(LayoutInflater inflater,
                               LinearLayout container,
                               String[] daysNames,
                               AboutUsPageData.OpeningHours openingHours) {
        // This local root is the row view and hides the fragment's root field.
        View root = inflater.inflate(mIsRtl ? R.layout.about_us_item_hours_rtl
                : R.layout.about_us_item_hours_ltr, null);
        TextView daysText = (TextView)root.findViewById(R.id.days_text);
        TextView hours = (TextView)root.findViewById(R.id.hours_text);

        hours.setText(openingHours.getStartHour() + " - " + openingHours.getEndHour());

        StringBuilder daysString = new StringBuilder();
        List<Integer> daysArray = openingHours.getDays();

        // Sorts the list returned by getDays in place, so the range scan sees ascending day
        // numbers.
        Collections.sort(daysArray);

        int daysSize = daysArray.size();
        for (int k = 0; k < daysSize; k++) {
            daysString.append(daysNames[daysArray.get(k) % 7]);

            // k2 moves past every day exactly one more than the day before it; when the run spans
            // at least three days a dash is written and k jumps to the run's last day, whose name
            // the next pass appends.
            int k2 = k + 1;
            // build days ranges
            for ( ; k2 < daysSize && (daysArray.get(k2 - 1) + 1 == daysArray.get(k2)); k2++);
            if (k2 > k + 2) {
                daysString.append('-');

                k = k2 - 2;
            } else if (k + 1 < daysSize) {
                daysString.append(", ");
            }
        }
        daysText.setText(daysString);

        container.addView(root);
    }

    /**
     * Called before the view is created to choose the layout; a later change does not re-inflate
     * but affects later setPaneByConfiguration calls.
     */
    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        mMultiPaneSupport = multiPaneDisplay;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return mMultiPaneSupport;
    }

    /**
     * Image span that draws its icon at a fixed size with extra horizontal space on both sides;
     * width and height start at -1 and only positive values are applied.
     */
    private static class PaddingableImageSpan extends ImageSpan {

        private int mExtraPadding = 0;

        private int mHeight = -1;
        private int mWidth = -1;

        public PaddingableImageSpan(Context context, int resource,
                                    int extraSpace, int bmpWidth, int bmpHeight) {
            super(context, resource);

            mExtraPadding = extraSpace;
            mWidth = bmpWidth;
            mHeight = bmpHeight;
        }

        /* Applies the fixed width and height to the drawable bounds */
        @Override
        public Drawable getDrawable() {
            Drawable drawable = super.getDrawable();

            // Only right and bottom are overwritten, so with left and top at 0 a size of 48 gives
            // bounds 0, 0, 48, 48.
            if (mHeight > 0 || mWidth > 0) {
                Rect bounds = drawable.getBounds();

                if (mHeight > 0) {
                    bounds.bottom = mHeight;
                }

                if (mWidth > 0) {
                    bounds.right = mWidth;
                }

                drawable.setBounds(bounds);
            }

            return drawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The padding is counted twice in the reported width, e.g. a 48-pixel icon with
            // padding 8 takes 64 pixels; draw shifts the icon right by one padding, leaving 8 on
            // each side.
            int size = super.getSize(paint, text, start, end, fm);

            return size + mExtraPadding*2;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint)
        {
            super.draw(canvas, text, start, end, x + mExtraPadding, top, y, bottom,
                paint);
        }
    }

    /**
     * Click span that opens its target through the navigation helper with the context of the
     * tapped view, passing the internal-browse flag given at construction.
     */
    private static class OpenInternalURLSpan extends ClickableSpan {

        private String mTarget;
        private boolean mUseInternal;

        public OpenInternalURLSpan(String target, boolean useInternalBrowse) {
            mTarget = target;
            mUseInternal = useInternalBrowse;
        }

        @Override
        public void onClick(View view) {
            Utils.Navigation.openInternalBrowser(view.getContext(), mTarget, mUseInternal);
        }
    }
}
