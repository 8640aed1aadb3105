/*
 * Keeps a process-wide registry that maps page type strings to controller and page-data class
 * names, read from the XML resources "base_conduit_settings" and "conduit_settings". registerPages
 * must run first to fill the map. getPageDataClass and getPageController then look up a type and
 * load the named classes by reflection. One hard-coded MENU_TYPE gets WebModule classes when it is
 * not registered, and any unknown type falls back to WebPageController.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.WebModulePageData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PagesRegistery {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PagesRegistery sInstance = null;
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";

    private static class PageEntry {
        private String mControllerClassName;
        private String mDataClassName;

        private PageEntry(String controllerClassName, String dataClassName) {
            mControllerClassName = controllerClassName;
            mDataClassName = dataClassName;
        }
    }

    /**
     * Keyed by the page's "type" attribute. A later entry with the same type replaces the earlier
     * one.
     */
    private HashMap<String, PageEntry> mPages = new HashMap<String, PageEntry>();

    public static PagesRegistery getInstance() {
        if (sInstance == null) {
            sInstance = new PagesRegistery();

        }
        return sInstance;
    }

    public void registerPages(Context context) {
        // The order matters: entries from "conduit_settings" are put after the base ones, so they
        // override any base entry with the same type.
        registerPagesByPackage(context, "base_conduit_settings");
        registerPagesByPackage(context, "conduit_settings");
    }

    private void registerPagesByPackage(Context context, String name) {
        int resId = context.getResources().getIdentifier(name, "xml",
                context.getPackageName());
        // getIdentifier returns 0 when the resource does not exist, and then nothing is registered
        // for that name.
        if (resId != 0) {
            XmlResourceParser xml = context.getResources().getXml(resId);

            try {
                int token = xml.getEventType();

                while (token != XmlResourceParser.END_DOCUMENT) {

                    if (token == XmlResourceParser.START_TAG) {

                        String elementName = xml.getName();
                        if (elementName.equals("page")) {

                            // A missing attribute gives null, and HashMap also accepts null as a
                            // key or a class name.
                            String type = xml.getAttributeValue(null, "type");
                            String controllerClassName = xml
                                    .getAttributeValue(null, "controller-class");
                            String dataClassName = xml.getAttributeValue(null,
                                    "data-class");

                            mPages.put(type, new PageEntry(controllerClassName, dataClassName));
                        }
                    }
                    token = xml.next();
                }

            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }
            // Parse and IO errors are ignored, so pages put before the error stay registered. The
            // parser is closed either way.
            xml.close();
        }
    }

    public Class<?> getPageDataClass(String type) {
        // A registered type wins over MENU_TYPE. An unloadable class name yields null rather than
        // an exception.
        if (mPages.containsKey(type)) {
            try {
                Class<?> clazz = Class.forName(mPages.get(type).mDataClassName);
                return clazz;

            } catch (ClassNotFoundException e) {
            }
        } else if(MENU_TYPE.equals(type)) {
            return WebModulePageData.class;
        }
        return null;
    }

    public BasePageController getPageController(BasePageData data, Context context) {
        String type = data.getType();
        // Any reflection failure, such as a missing class, no (BasePageData, Context) constructor
        // or a wrong type, falls through to WebPageController.
        if (mPages.containsKey(type)) {
            Class<?> clazz;
            try {
                clazz = Class.forName(mPages.get(type).mControllerClassName);
                Constructor<?> ctor = clazz.getConstructor(BasePageData.class, Context.class);
                BasePageController controller = (BasePageController) ctor.newInstance(data, context);
                return controller;
            } catch (Exception e) {
            }
        } else if (MENU_TYPE.equals(type)) {
            // Assumes data of MENU_TYPE is a WebModulePageData. Only a first tab of type
            // "menulink" selects WebModuleController.
            WebModulePageData moduleData = (WebModulePageData) data;
            if (moduleData.getTab(0) != null
                    && "menulink".equals(moduleData.getTab(0).getType())) {
                return new WebModuleController(data, context);
            }
        }
        return new WebPageController(data, context);
    }

}
