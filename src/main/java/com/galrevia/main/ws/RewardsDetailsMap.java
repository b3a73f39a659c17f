/*
 * Fetches a reward's outlets from a web service as XML and turns each row into a RewardsDetailsMap
 * with title, address and coordinates. The static parseFromUrl does the request and the parsing in
 * one call on the caller's thread, so it must not run on the main thread.
 */
package com.galrevia.main.ws;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * One outlet of a reward, from the rewards-details-map reply.
 */
public class RewardsDetailsMap {
	public double lat;
	public double lon;
	public String title;
	public String add;

	/**
	 * @return the reward's outlets, or null when the request fails.
	 */
	public static List<RewardsDetailsMap> parseFromUrl(String url) {
		List<RewardsDetailsMap> results = new ArrayList<RewardsDetailsMap>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/xml");
			InputStream xml = connection.getInputStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xml);
			// Each child of the root's first element is one outlet; a reply with no rows gives an
			// empty list, not null.
			NodeList rows = doc.getDocumentElement().getFirstChild().getChildNodes();
			for (int i = 0; i < rows.getLength(); i++) {
				NodeList fields = rows.item(i).getChildNodes();
				RewardsDetailsMap outlet = new RewardsDetailsMap();
				// Fields are taken by child index 3, 7, 11 and 15 for title, address, latitude and
				// longitude. A missing field, or a coordinate that isn't a number, ends the whole
				// parse as null.
				outlet.title = fields.item(3).getTextContent();
				outlet.add = fields.item(7).getTextContent();
				outlet.lat = Double.parseDouble(fields.item(11).getTextContent());
				outlet.lon = Double.parseDouble(fields.item(15).getTextContent());
				results.add(outlet);
			}
			connection.disconnect();
		} catch (Exception e) {
			results = null;
		}
		return results;
	}
}
