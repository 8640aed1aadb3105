/*
 * Opens the phone dialer for the number of the tab at index: renderUI builds an ACTION_DIAL intent
 * from a "tel:" URI, which fills in the number without placing the call. A null number or a device
 * with no dialing activity does nothing.
 */
package com.zalnovio.app.pages.callus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class CallUsController extends BasePageController {
	
	public CallUsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int index) {
		String phoneNumber = ((CallUsPageData) mPageData).getTab(index).getPhone();
		if(phoneNumber != null ) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+phoneNumber));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				//Do nothing here. if there is no such activity.
			}
		}
		// Returned on every path, whether or not a dialer opened.
		return false;
	}

}
