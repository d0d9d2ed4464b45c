/*
 * Opens a store page named by a string resource, picking the app-store link and web fallback for
 * whichever store the device uses.
 */
package com.ixvelin.aghanimachhor5;

import android.content.Context;
import android.widget.Toast;

public class Market60519 {
	
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext()
				.getResources().getString(R.string.Market60519_sublink);
		
		if(MarketLinkOpener.isAmazon())
		{
			String id = MarketLinkOpener.extractId(sublink);
			
			if(id.length() > 0)
			{
				MarketLinkOpener.open(context, "amzn://apps/"+id
						, "http://www.amazon.com/gp/mas/dl/"+id);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link
						, Toast.LENGTH_SHORT).show();
			}
		}
		else if(MarketLinkOpener.isSecondaryStore())
		{
			// Here the extracted value serves as both link and fallback; a null or empty value
			// does nothing, with no toast.
			String id = MarketLinkOpener.extractId(context, sublink);
			
			if(id != null && !id.equals("")) {
				MarketLinkOpener.open(context, id, id);
			}
		}
		else
		{
			MarketLinkOpener.open(context, "market://"+sublink
					, sublink.startsWith("details?") || sublink.startsWith("developer?") 
					? "http://play.google.com/store/apps/"+sublink
							: "http://play.google.com/store/"+sublink);
		}
		
	}
	
}
