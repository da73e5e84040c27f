/*
 * Holds one article from the news feed, filled by the feed parser through its setters and passed
 * between Android components as a Parcelable. Setting the URL also derives the host, so the two
 * stay in step; tags accumulate in a list through addTag.
 */
package com.belleren.meneame.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class MeneameRssItem implements Parcelable {
	
	private String mId;
	private String mTitle;
	private String mUrl;
	private String mMeneameUrl;
	private String mThumbnailUrl;
	private int mNumVotes;
	private int mKarma;
	private String mHost;
	private String mDescription;
	private String mUser;
	private String mPublicationDate;
	/**
	 * Field initializers run before the constructor body, so the list already exists when
	 * readFromParcel fills it.
	 */
	private ArrayList<String> mTags = new ArrayList<String>();
	
	public MeneameRssItem() {}
	
	protected MeneameRssItem(Parcel in) {
		readFromParcel(in);
	}
	
	public void setId(String pId) {
		mId = pId;
	}
	
	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}
	
	public void setUrl(String pUrl) {
		mUrl = pUrl;
		try {
			mHost = new URI(pUrl).getHost();
		} 
		catch (URISyntaxException e) {
			mHost = "";
		}
	}
	
	public void setMeneameUrl(String pMeneameUrl) {
		mMeneameUrl = pMeneameUrl;
	}
	
	public void setThumbnailUrl(String pThumbnailUrl) {
		mThumbnailUrl = pThumbnailUrl;
	}
	
	public void setNumVotes(int pNumVotes) {
		mNumVotes = pNumVotes;
	}

	public void setDescription(String pDescription) {
		mDescription = pDescription;
	}
	
	public void setUser(String pUser) {
		mUser = pUser;
	}
	
	public void setPublicationDate(String pPublicationDate) {
		mPublicationDate = pPublicationDate;
	}
	
	public void setKarma(int pKarma) {
		mKarma = pKarma;
	}
	
	public void addTag(String pTag) {
		mTags.add(pTag);
	}

	public String getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMeneameUrl() {
		return mMeneameUrl;
	}	
	
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	/**
	 * False when the feed item had no thumbnail element or the element lacked a url attribute,
	 * since the parser stores the attribute value as is.
	 */
	public boolean hasThumbnail() {
		return mThumbnailUrl != null;
	}
	
	public int getNumVotes() {
		return mNumVotes;
	}
	
	public String getHost() {
		return mHost;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public String getUser() {
		return mUser;
	}
	
	public String getPublicationDate() {
		return mPublicationDate;
	}
	
	public int getKarma() {
		return mKarma;
	}
	
	/**
	 * Returns the live list, so changes by callers show up in this item and in what it writes to a
	 * parcel.
	 */
	public ArrayList<String> getTags() {
		return mTags;
	}
	
    public static final Parcelable.Creator<MeneameRssItem> CREATOR = new Parcelable.Creator<MeneameRssItem>() {
    	public MeneameRssItem createFromParcel(Parcel in) {
          return new MeneameRssItem(in);
      }
    	
      public MeneameRssItem[] newArray(int size) {
          return new MeneameRssItem[size];
      }
  };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with readFromParcel; adding a field means adding it at
        // the same position in both.
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
        dest.writeString(mMeneameUrl);
        dest.writeString(mThumbnailUrl);
        dest.writeInt(mNumVotes);
        dest.writeInt(mKarma);
        // The host is written out rather than derived again from mUrl on read.
        dest.writeString(mHost);
        dest.writeString(mDescription);
        dest.writeString(mUser);
        dest.writeString(mPublicationDate);
        dest.writeList(mTags);
	}
	
	private void readFromParcel(Parcel in) {
		mId = in.readString();
		mTitle = in.readString();
		mUrl = in.readString();
		mMeneameUrl = in.readString();
		mThumbnailUrl = in.readString();
		mNumVotes = in.readInt(); 
		mKarma = in.readInt(); 
		mHost = in.readString();
		mDescription = in.readString();
		mUser = in.readString();
		mPublicationDate = in.readString();
		in.readList(mTags, null);
	}
}
