/*
 * Parses the comments feed at a URL with a SAX parser, with external general and parameter
 * entities and external DTD loading turned off, and returns the comments in reverse document
 * order.
 */
package com.belleren.meneame.data;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MeneameRssCommentsReader {

	private String mRssUrl;

	public MeneameRssCommentsReader(String pRssUrl) {
		mRssUrl = pRssUrl;
	}

	public ArrayList<MeneameRssComment> getItems() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		MeneameRssCommentsParseHandler handler = new MeneameRssCommentsParseHandler();
		saxParser.parse(mRssUrl, handler);
		ArrayList<MeneameRssComment> result = handler.getItems();
		// Reverses in place, so the last item in the feed comes first.
		Collections.reverse(result);
		return result;
	}
}
