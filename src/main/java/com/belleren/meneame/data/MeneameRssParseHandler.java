/*
 * SAX handler that builds a list of MeneameRssItem objects from the news feed. A state enum tracks
 * which known child of the current item is open: startElement only leaves the Item state for one
 * of them, and the matching endElement stores the buffered text and returns to Item. Elements
 * outside an item, such as the channel's own title and link, are therefore skipped. The buffer is
 * replaced at every start tag, and each closing item tag appends the finished item to the list
 * returned by getItems.
 */
package com.belleren.meneame.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeneameRssParseHandler extends DefaultHandler {
	
	private MeneameRssItem mCurrentItem;
	private StringBuilder mStringBuilder;

	private enum RssStatusType {
		None,
		Item,
		Title,
		MeneameUrl,
		Url,
		Thumbnail,
		Votes,
		Id,
		Description,
		User,
		PublicationDate,
		Category,
		Karma
	}

	private RssStatusType mRssStatus = RssStatusType.None;
	
	private ArrayList<MeneameRssItem> mRssItems = new ArrayList<MeneameRssItem>();

	public MeneameRssParseHandler() {}
	
	public ArrayList<MeneameRssItem> getItems() {
		return mRssItems;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mStringBuilder = new StringBuilder();

		if ("item".equals(qName)) {
			mRssStatus = RssStatusType.Item;
			mCurrentItem = new MeneameRssItem();
		} else if ("title".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Title;
		} else if ("meneame:url".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Url;
		} else if ("media:thumbnail".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Thumbnail;
			// The thumbnail URL lives in an attribute, so it is read here at the start tag; a
			// missing url attribute stores null.
			mCurrentItem.setThumbnailUrl(attributes.getValue("url"));
		} else if ("meneame:votes".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Votes;
		} else if ("meneame:link_id".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Id;
		} else if ("description".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Description;
		} else if ("meneame:user".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.User;
		} else if ("pubDate".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.PublicationDate;
		} else if ("category".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Category;
		} else if ("meneame:karma".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Karma; 
		} else if ("link".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.MeneameUrl; 
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("item".equals(qName)) {
			mRssItems.add(mCurrentItem);
			mCurrentItem = null;
			mRssStatus = RssStatusType.None;
		} else if ("title".equals(qName) && mRssStatus == RssStatusType.Title) {
			mCurrentItem.setTitle(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:url".equals(qName) && mRssStatus == RssStatusType.Url) {
			mCurrentItem.setUrl(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("media:thumbnail".equals(qName) && mRssStatus == RssStatusType.Thumbnail) {
			// Only resets the state; the element's text is not used.
			mRssStatus = RssStatusType.Item;
		}  else if ("meneame:votes".equals(qName) && mRssStatus == RssStatusType.Votes) {
			// parseInt throws on empty or non-numeric text, ending the parse; karma is handled the
			// same way.
			mCurrentItem.setNumVotes(Integer.parseInt(mStringBuilder.toString()));
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:link_id".equals(qName) && mRssStatus == RssStatusType.Id) {
			mCurrentItem.setId(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("description".equals(qName) && mRssStatus == RssStatusType.Description) {
			String description = mStringBuilder.toString();
			// A leading image tag is dropped up to the first <p>; if the text starts with <img but
			// has no <p>, indexOf gives -1 and substring throws.
			if (description.startsWith("<img"))
				description = description.substring(description.indexOf("<p>"));
			// Everything from the last occurrence of the marker string onward is cut off.
			if (description.contains("<p><strong>etiquetas</strong>:"))
				description = description.substring(0, description.lastIndexOf("<p><strong>etiquetas</strong>:"));
			// Strips three leading and four trailing characters, a <p> and a </p>: <p>Hola</p>, of
			// length 11, becomes substring(3, 7), which is Hola. Text shorter than seven
			// characters throws.
			description = description.substring(3, description.length() - 4);
			mCurrentItem.setDescription(description);
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:user".equals(qName) && mRssStatus == RssStatusType.User) {
			mCurrentItem.setUser(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("pubDate".equals(qName) && mRssStatus == RssStatusType.PublicationDate) {
			mCurrentItem.setPublicationDate(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("category".equals(qName) && mRssStatus == RssStatusType.Category) {
			// Each category element adds one tag, so an item may collect several, in feed order.
			mCurrentItem.addTag(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:karma".equals(qName) && mRssStatus == RssStatusType.Karma) {
			mCurrentItem.setKarma(Integer.parseInt(mStringBuilder.toString()));
			mRssStatus = RssStatusType.Item;
		} else if ("link".equals(qName) && mRssStatus == RssStatusType.MeneameUrl) {
			mCurrentItem.setMeneameUrl(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		mStringBuilder.append(ch, start, length);
	}
}
