/*
 * Builds a directions query from two points and a travel mode, parses the XML reply into a DOM
 * document, then turns its steps into the list of points that trace the route.
 */
package com.lorrivex;

import com.google.android.gms.maps.model.LatLng;
import com.lorrivex.utils.URL;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches a route between two points from the directions service of the My World server, as XML
 * with one &lt;step&gt; per leg of the way, and reads its points back.
 */
public class GMapV2Direction {

	public Document getDocument(LatLng start, LatLng end, String mode) throws Exception {
		String url = URL.serviceDomen + "/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude + "&mode=" + mode;
		InputStream in = new java.net.URL(url).openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// Closed in finally so that a parse failure does not leave the stream open.
			in.close();
		}
	}

	/**
	 * The start of every step, then the end of the last one.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			// The last step also adds its end, so three steps give four points and no steps give
			// an empty list.
			if (i == steps.getLength() - 1)
				points.add(location(step, "end_location"));
		}
		return points;
	}

	private LatLng location(Element step, String name) {
		// Takes the first element of that name under the step, and the first lat and lng inside
		// it.
		Element location = (Element) step.getElementsByTagName(name).item(0);
		return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
				Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
	}
}
