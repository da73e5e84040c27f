/*
 * SAX handler that turns comment feed items into MeneameRssComment objects. A state enum records
 * which tracked child of an item is open: startElement only moves from Item to a child state, and
 * endElement copies the buffered text into the current comment and returns to Item, so tags
 * outside an item are ignored. Text is collected in a StringBuilder that every start tag replaces.
 * Each closing item tag appends the finished comment to the list getItems returns, in document
 * order.
 */
package com.belleren.meneame.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeneameRssCommentsParseHandler extends DefaultHandler {
	
	private MeneameRssComment mCurrentItem;
	private StringBuilder mStringBuilder;

	private enum RssStatusType {
		None,
		Item,
		Description,
		Author,
		Order,
		Date,
		Votes,
		Karma,
		Id
	}

	private RssStatusType mRssStatus = RssStatusType.None;
	
	private ArrayList<MeneameRssComment> mRssItems = new ArrayList<MeneameRssComment>();

	public MeneameRssCommentsParseHandler() {}
	
	/**
	 * Returns the handler's own list, not a copy; the comments reader reverses it in place.
	 */
	public ArrayList<MeneameRssComment> getItems() {
		return mRssItems;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mStringBuilder = new StringBuilder();

		if ("item".equals(qName)) {
			mRssStatus = RssStatusType.Item;
			mCurrentItem = new MeneameRssComment();
		} else if ("description".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Description;
		} else if ("meneame:user".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Author;
		} else if ("meneame:order".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Order;
		} else if ("pubDate".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Date;
		} else if ("meneame:votes".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Votes;
		} else if ("meneame:karma".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Karma;
		} else if ("meneame:comment_id".equals(qName) && mRssStatus == RssStatusType.Item) {
			mRssStatus = RssStatusType.Id;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("item".equals(qName)) {
			mRssItems.add(mCurrentItem);
			mCurrentItem = null;
			mRssStatus = RssStatusType.None;
		} else if ("description".equals(qName)&& mRssStatus == RssStatusType.Description) {
			String description = mStringBuilder.toString();
			// Keeps only the text before the last occurrence of the marker string; if the marker
			// is missing, lastIndexOf gives -1 and substring throws, aborting the parse.
			description = description.substring(0, description.lastIndexOf("<p>&#187;&nbsp;autor: <strong>"));
			mCurrentItem.setText(description);
			mRssStatus = RssStatusType.Item;
		}  else if ("meneame:user".equals(qName) && mRssStatus == RssStatusType.Author) {
			mCurrentItem.setAuthor(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:order".equals(qName) && mRssStatus == RssStatusType.Order) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
			// ends the whole parse; the same holds for votes and karma.
			mCurrentItem.setOrder(Integer.parseInt(mStringBuilder.toString()));
			mRssStatus = RssStatusType.Item;
		} else if ("pubDate".equals(qName) && mRssStatus == RssStatusType.Date) {
			String date = mStringBuilder.toString();
			// Drops the last six characters of the date text; text shorter than six characters
			// throws.
			date = date.substring(0, date.length() - 6);
			mCurrentItem.setDate(date);
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:votes".equals(qName) && mRssStatus == RssStatusType.Votes) {
			mCurrentItem.setVotes(Integer.parseInt(mStringBuilder.toString()));
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:karma".equals(qName) && mRssStatus == RssStatusType.Karma) {
			mCurrentItem.setKarma(Integer.parseInt(mStringBuilder.toString()));
			mRssStatus = RssStatusType.Item;
		} else if ("meneame:comment_id".equals(qName) && mRssStatus == RssStatusType.Id) {
			mCurrentItem.setId(mStringBuilder.toString());
			mRssStatus = RssStatusType.Item;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
		mStringBuilder.append(ch, start, length);
	}
}
