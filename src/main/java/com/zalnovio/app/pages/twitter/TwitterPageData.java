/*
 * Holds a Twitter page's settings: its layout, an optional custom background, and a list of feeds,
 * each a TweetsListData. Each feed parses a server response, turning the "models" array into
 * TwitterEntry objects with Gson and reading "metaData" as user or query metadata depending on the
 * type set through setType. The feed index used for tab titles, getBaseList and getItemType is the
 * same position in meta.feeds. Gson fills fields by their Java names, so the JSON keys must match
 * names such as userName or formattedDescription.
 */
package com.zalnovio.app.pages.twitter;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.SocialInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterPageData extends BasePageData {
	private static final String TAG = TwitterPageData.class.getName();
	
	/**
	 * One feed of tweets, plus the header metadata for the user or query it shows.
	 */
	public static class TweetsListData extends BaseListData {

        public static final int TYPE_USER = 0;
        /**
         * Any type other than TYPE_USER is treated as a query, both when parsing and in the
         * fragment header.
         */
        public static final int TYPE_QUERY = 2;

        /**
         * The default is 0, which equals TYPE_USER, so a feed whose type was never set parses its
         * metadata as a user.
         */
        private int type;

        private UserMetaData mUserMetaData;

        public class UserMetaData {
			private User user;

			public User getUser() {
				return user;
			}

			/**
			 * Filled by Gson from the "user" object inside "metaData"; the counts are 0 when
			 * absent.
			 */
			class User {
            	private String userName;
                private String displayName;
                private String imageUrl;
                private int totalStatuses;
                private int totalFollowers;

				public String getUserName() {
					return userName;
				}

				public String getDisplayName() {
					return displayName;
				}

				public String getImageUrl() {
					return imageUrl;
				}

				public int getTotalStatuses() {
					return totalStatuses;
				}

				public int getTotalFollowers() {
					return totalFollowers;
				}
            }
        }

        private QueryMetaData mQueryMetaData;

        public class QueryMetaData {
            private String query;

			public String getQuery() {
				return query;
			}
        }

        @Override
        protected ArrayList<?> parseData(JSONObject data, int requestType) {
            super.parseData(data, requestType);
            if (data == null) {
                return null;
            } else {
                Gson gson = new Gson();
                ArrayList<TwitterEntry> buffer = new ArrayList<TwitterEntry>();
                try {
                    JSONArray twitterEntrys = data.getJSONArray("models");
                    for (int i = 0; i < twitterEntrys.length(); i++) {
                        JSONObject entry = twitterEntrys.getJSONObject(i);
                        TwitterEntry twitterEntry = gson.fromJson(entry.toString(), TwitterEntry.class);
                        buffer.add(twitterEntry);
                    }

                    // A missing "metaData" object throws JSONException too; the tweets read are
                    // returned and the metadata is left as it was.
                    JSONObject metaData = data.getJSONObject("metaData");
                    if(type == TYPE_USER) {
                        mUserMetaData = gson.fromJson(metaData.toString(), UserMetaData.class);
                    } else {
                        mQueryMetaData = gson.fromJson(metaData.toString(), QueryMetaData.class);
                    }

                    return buffer;
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                return buffer;
            }
        }

        public void setType(int type) {
            this.type = type;
        }

        public UserMetaData getUserMetaData() {
            return mUserMetaData;
        }

        public QueryMetaData getQueryMetaData() {
            return mQueryMetaData;
        }

        public int getType() {
            return type;
        }
	}
	
	/**
	 * One tweet, filled by Gson from one object in "models". getDescription and getTime return the
	 * server-formatted strings, and the description is HTML that TwitterUtils turns into links.
	 */
	public class TwitterEntry {
		private SocialInfo shareInfo;
		private User  user;
		private String icon;
		private String formattedDescription;
		private String formattedDatetime;
		private String formattedRetweeterName;

		private Retweeter retweeter;

		public class User {
			private String userName;
			private String displayName;
			private String imageUrl;
			private int totalStatuses;
			private int totalFollowers;

			public String getUserName() {
				return userName;
			}
			public String getDisplayName() {
				return displayName;
			}
			public String getImageUrl() {
				return imageUrl;
			}
			public int getTotalStatuses() {
				return totalStatuses;
			}
			public int getTotalFollowers() {
				return totalFollowers;
			}
		}

		public SocialInfo getSocialInfo() {
			return shareInfo;
		}
		
		public User getUser() {
			return user;
		}
		
		public String getIcon() {
			return icon;
		}
		
		public String getDescription() {
			return formattedDescription;
		}
		
		public String getTime() {
			return formattedDatetime;
		}
		
		public String getFormattedRetweeterName() {
			return formattedRetweeterName;
		}
		
		public Retweeter getRetweeter() {
			return retweeter;
		}
	}

    public class Retweeter {
        private String name;

		public String getName() {
			return name;
		}
    }

	/**
	 * Page settings. feeds gives one tab and one list per entry, in order.
	 */
	private class Meta {
	    private int pageLayout;
	    private List<TweetsListData> feeds;
	    private PageLayout layout;
	}
		
    private Meta meta;   
    
    /**
     * Titles are listed in feed order, so title i belongs to getBaseList(i).
     */
    public ArrayList<String> getPageTabsTitles(){
        ArrayList<String> feedsTitles = new ArrayList<String>();
        for(TweetsListData feed : meta.feeds){
            feedsTitles.add(feed.getTitle());
        } 
        return feedsTitles;
    }

    public Fragment getPageFragment(){
        return new TwitterListFragment();
    }
    
	@Override
	public BaseListData getBaseList(int index) {// Gets a relevant feed for the given index
		return meta.feeds.get(index);
	}

    public int getPageLayout(){
        return meta.pageLayout;
    }

    public int getItemType(int index) {
        return meta.feeds.get(index).type;
    }
    
    @Override
    public String getCustomBGImage(){
    	// Returns null when meta, its layout or the layout meta is missing.
    	return (meta!=null && meta.layout!=null && meta.layout.getLayoutMeta()!=null)? meta.layout.getLayoutMeta().getCustomBGImage() : null;
    }
}
