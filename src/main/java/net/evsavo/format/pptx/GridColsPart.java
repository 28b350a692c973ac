/*
 * Collects grid column elements in insertion order; getDocument returns null whatever columns have
 * been added.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.xml.XmlElement;

public class GridColsPart implements XmlNodeSerializable
{
	List<XmlElement> gridCols = new ArrayList<XmlElement>();
	public void addGridCol(XmlElement gridCol) {
		gridCols.add(gridCol);
	}

	@Override
	public XmlDocument getDocument() {
		return null;
	}
}
