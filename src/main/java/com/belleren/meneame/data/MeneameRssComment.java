/*
 * Holds one comment read from a feed, filled through its setters by the comments parse handler,
 * and can be passed between Android components as a Parcelable.
 */
package com.belleren.meneame.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MeneameRssComment implements Parcelable {
	
	private int mOrder;
	private String mAuthor;
	private String mText;
	private String mDate;
	private int mVotes;
	private int mKarma;
	private String mId;
	
	public MeneameRssComment() {}
	
	protected MeneameRssComment(Parcel in) {
		readFromParcel(in);
	}
	
	public void setText(String pText) {
		mText = pText;
	}
	
	public void setAuthor(String pAuthor) {
		mAuthor = pAuthor;
	}
	
	public void setOrder(int pOrder) {
		mOrder = pOrder;
	}
	
	public void setDate(String pDate) {
		mDate = pDate;
	}

	public void setVotes(int pVotes) {
		mVotes = pVotes;
	}
	
	public void setKarma(int pKarma) {
		mKarma = pKarma;
	}
	
	public void setId(String pId) {
		mId = pId;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public int getVotes() {
		return mVotes;
	}
	
	public int getKarma() {
		return mKarma;
	}
	
	public String getId() {
		return mId;
	}
		
    /**
     * Required by Parcelable; createFromParcel rebuilds an instance through the protected
     * constructor, which reads the fields back.
     */
    public static final Parcelable.Creator<MeneameRssComment> CREATOR = new Parcelable.Creator<MeneameRssComment>() {
    	public MeneameRssComment createFromParcel(Parcel in) {
          return new MeneameRssComment(in);
      }
    	
      public MeneameRssComment[] newArray(int size) {
          return new MeneameRssComment[size];
      }
  };
  
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that readFromParcel must follow exactly: int, three
        // strings, two ints, string; changing one side without the other misreads every later
        // field.
        dest.writeInt(mOrder);
        dest.writeString(mAuthor);
        dest.writeString(mText);
        dest.writeString(mDate);
        dest.writeInt(mVotes);
        dest.writeInt(mKarma);
        dest.writeString(mId);
	}
	
	/**
	 * Mirrors writeToParcel field for field; only the order ties each value to its field.
	 */
	private void readFromParcel(Parcel in) {
		mOrder = in.readInt();
		mAuthor = in.readString();
		mText = in.readString();
		mDate = in.readString();
		mVotes = in.readInt();
		mKarma = in.readInt();
		mId = in.readString();
	}
}
