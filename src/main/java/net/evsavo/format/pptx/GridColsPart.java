package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.xml.XmlElement2;

/**
 * Holds the columns only; it has no document of its own.
 */
public class GridColsPart implements XmlNodeSerializable
{
	List<XmlElement2> gridCols = new ArrayList<XmlElement2>();
	public void addGridCol(XmlElement2 gridCol) {
		gridCols.add(gridCol);
	}

	@Override
	public XmlDocument getDocument() {
		return null;
	}
}
