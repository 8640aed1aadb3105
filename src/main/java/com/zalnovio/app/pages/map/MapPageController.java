/*
 * Renders a map page by passing the first tab's location, header and address to the hosting
 * ConduitFragAct's showMap, after closing any map window that is still open.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

import java.util.List;

public class MapPageController extends BasePageController{
    
    public MapPageController(BasePageData pageData, Context context) {
        super(pageData, context);
    }
    
    @Override
    protected boolean renderUI (FragmentActivity activity, int tabIndex) {

        // The page is looked up in AppData by mPageIndex rather than taken from mPageData. Only
        // tab 0 is used, so the page needs at least one tab.
        MapPageData curPage =  (MapPageData) AppData.getInstance().getPages().get(mPageIndex);
        List<MapPageData.MapTab> list =   curPage.getTabs();
        double latitude = list.get(0).getLocation().getLat();
        double longitude = list.get(0).getLocation().getLng();
        String title = list.get(0).getHeader(); 
        String address = list.get(0).getAddress();
        // The old MapsActivity is finished so the new map does not open over it.
        if (MapsActivity.mapsActivityPointer != null) {
            MapsActivity.mapsActivityPointer.finish();
        }

        return ((ConduitFragAct) activity).showMap(latitude, longitude, title, address);
    }

}
