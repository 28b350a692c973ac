package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.OpenXmlPackage;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FileUtils2;

/**
 * Reads the parts of a DrawingML diagram from Microsoft Word and Excel
 * documents.
 * 
 */
public class DrawingMLParser {
	private OpenXmlPackage zipParser;
	/**
	 * All drawing parts to be copied along.
	 */
	private ElementDrawing drawing;

	/**
	 * Constructor.
	 * 
	 * @param zipParser
	 *            the Zip parser for the document this is part of.
	 */
	public DrawingMLParser(OpenXmlPackage zipParser) {
		this.zipParser = zipParser;
		this.drawing = new ElementDrawing();

		String themePart = zipParser.getPartNameByContentType("application/vnd.openxmlformats-officedocument.theme+xml");
		// A part name returned with a leading slash has it stripped, because getPartData is given
		// paths without one.
		if (themePart.startsWith("/"))
			themePart = themePart.substring(1);

		byte[] contents = zipParser.getPartData(themePart);
		// The theme XML is stored as the alternate XML, which render later parses as the Theme.
		this.drawing.setAlternateXml(new String(contents, java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * @return the drawing data.
	 */
	public ElementDrawing getDrawing() {
		return this.drawing;
	}

	/**
	 * Add a drawing part file.
	 * 
	 * @param rId
	 *            rid for this part.
	 * @param docHeader
	 *            where the image files will live.
	 * @param recurseForRId
	 *            if true, we will look for a rId in the part.
	 * @throws TinyException
	 */
	public void addFile(String rId, DocHeader docHeader, boolean recurseForRId) throws TinyException {
		Relationship relationship = getReletionship(rId);

		DrawingFileData file = addDrawingFile(rId, relationship);

		XmlDocument tinyDoc = XmlDocument.parse(new ByteArrayInputStream(file.data));

		addEmbeddedResources(tinyDoc, file, docHeader);

		// Recurses only once, with false, to pull in the part named by dsp:dataModelExt relId.
		if (recurseForRId) {
			XmlElement2 elem = (XmlElement2) tinyDoc.selectSingleNodeWithNamespace("dsp",
				"http://schemas.microsoft.com/office/drawing/2008/diagram", "//dsp:dataModelExt");
			if (elem != null && elem.hasAttribute("relId"))
				addFile(elem.getAttributeValue("relId"), docHeader, false);
		}
	}

	private Relationship getReletionship(String rId) {
		Relationship relationship = null;
		// Only doc types 9 and 8 are handled. Any other type yields null, and addDrawingFile then
		// throws on relationship.getTarget.
		switch (zipParser.getFileType()) {
		case 9:
			// A drawing in Excel.
			relationship = zipParser.getDrawingRelationship(rId);
			break;
		case 8:
			// A drawing in Word, the relationship id and path are in a rels
			// file of the document part.
			relationship = zipParser.getRelationship(rId);
			break;
		}
		return relationship;
	}

	private String getRoot() {
		switch (zipParser.getFileType()) {
		case 9:
			return "xl/diagrams/";
		case 8:
			return "word/";
		default:
			return null;
		}
	}

	private DrawingFileData addDrawingFile(String rId, Relationship relationship) {
		DrawingFileData file = new DrawingFileData();
		// Targets are resolved against a fixed folder per doc type. For any other type, getRoot
		// returns null.
		file.fileName = FileUtils2.combinePath(getRoot(), relationship.getTarget());

		file.data = zipParser.getPartData(file.fileName);

		// keep track of what part name this is under
		file.partName = zipParser.getContentType("/" + file.fileName);
		this.drawing.addFile(rId, relationship.getType(), file.partName, relationship.getTarget(),
			file.data);

		return file;
	}

	private static class DrawingFileData {
		public String fileName;
		public byte[] data;
		public String partName;
	}

	private void addEmbeddedResources(XmlDocument tinyDoc, DrawingFileData file, DocHeader docHeader) {
		// Every a:blip in the part is processed, each adding its image.
		for (Iterator<XmlElement2> blips = tinyDoc.selectNodesWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
			"//a:blip").iterator(); blips.hasNext();) {
			XmlElement2 elem = blips.next();
			if (!elem.hasAttribute("embed"))
				continue;
			String rId = elem.getAttributeValue("embed");

			// Read the relationship file for this drawing, which is in the
			// _rels folder beside the drawing part
			int index = file.fileName.lastIndexOf('/');
			// The .rels file sits in _rels beside the part. For example,
			// word/diagrams/drawing1.xml becomes word/diagrams/_rels/drawing1.xml.rels.
			String relsFilename = file.fileName.substring(0, index) + "/_rels/" +
				file.fileName.substring(index + 1) + ".rels";

			Relationships relationships = zipParser.loadRelations(relsFilename);
			Relationship relationship = relationships.getById(rId);
			String target = relationship.getTarget();

			// A target may be written as '../media/image1.jpeg'
			// 1. remove the '../' from the above
			// 2. add the correct root path
			index = target.indexOf('/');
			String imageFilename = (zipParser.getFileType() == 9 ? "xl/" : getRoot()) + target.substring(index + 1);
			byte[] data = zipParser.getPartData(imageFilename);

			imageFilename = ImageHandler.ensureCorrectExtension(imageFilename,
				data);
			// only the leaf filename goes in the header: word/media/img.jpg
			// becomes: img.jpg
			index = imageFilename.lastIndexOf('/');
			imageFilename = imageFilename.substring(index + 1);
			index = docHeader.addPicture(imageFilename,
				HtmlImage.stringToTypeNoError(imageFilename), data, false);

			// The header index returned by addPicture is paired with the embed rId, so output can
			// relink the image.
			this.drawing.addImage(new ElementDrawing.DrawingImage(rId, index));
		}
	}
}
