/*
 * Parses the news feed at the given URL with a default SAX parser and returns the items in
 * document order, logging when parsing starts and ends.
 */
package com.belleren.meneame.data;

import android.util.Log;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MeneameRssReader {

	private String mRssUrl;

	public MeneameRssReader(String pRssUrl) {
		mRssUrl = pRssUrl;
	}

	public ArrayList<MeneameRssItem> getItems() throws Exception {
		Log.d("MIAPP", "¡Iniciado!");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		MeneameRssParseHandler handler = new MeneameRssParseHandler();
		saxParser.parse(mRssUrl, handler);
		Log.d("MIAPP", "¡Finalizado!");
		return handler.getItems();
	}
}
