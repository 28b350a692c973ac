/*
 * Reads a drawing part named by a relationship id from a Word or Excel zip package into one
 * ElementDrawing that builds up over every addFile call and is handed out by getDrawing. The
 * constructor first stores the package's theme part in the drawing. addFile resolves the rId
 * through the relationships that match the package type. It reads the part and records it in the
 * drawing. It then parses the part's XML and, for each a:blip or asvg:svgBlip that carries an
 * embed id, reads the image, registers it with the DocHeader and records the rId/picture-index
 * pair in the drawing.
 */
package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ZipParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.PathUtils;

/**
 * Reads a linked drawing part (and the parts and images it references) from a zip package into an
 * ElementDrawing. Used for both Word and Excel packages.
 */
public class DrawingMLParser
  {
  private ElementDrawing drawing;
  private ZipParser zipParser;

  public DrawingMLParser(ZipParser zr)
    {
    zipParser = zr;
    drawing = new ElementDrawing();

    // and find the theme and embed it in the object.
    String themePart = zipParser.findPartName("application/vnd.openxmlformats-officedocument.theme+xml");
    // The part name from the content-type lookup may start with '/', but readPart is given names
    // without it, just as addDrawingFile reads file.path bare.
    if (themePart.startsWith("/"))
      themePart = themePart.substring(1);
    byte[] contents = zipParser.readPart(themePart);

    // The theme is kept as text, decoded as UTF-8.
    drawing.setTheme(new String(contents, java.nio.charset.StandardCharsets.UTF_8));
    }

  public ElementDrawing getDrawing()
    {
    return drawing;
    }

  public void addFile(String rId, DocHeader docHeader, boolean recurseForRId) throws TinyException
    {

    // The rId is resolved against the package's relationships, so it must be an id known there and
    // not one local to a drawing part.
    Relationship relationship = getReletionship(rId);

    DrawingPart file = addDrawingFile(rId, relationship);

    XmlDocument tinyDoc = XmlDocument.parse(new ByteArrayInputStream(file.data));
    addEmbeddedResources(tinyDoc, file, docHeader);

    // The nested call passes false, so at most one extra part, the one named by dsp:dataModelExt,
    // is followed from each top-level call.
    if (recurseForRId)
      {
      XmlElement elem = (XmlElement) tinyDoc.selectElement("dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram", "//dsp:dataModelExt");
      if (elem != null && elem.hasAttribute("relId"))
        {
        // The relId is resolved the same way as the original rId, and its images are registered
        // too.
        addFile(elem.getAttribute("relId"), docHeader, false);
        }
      }
    }


  private Relationship getReletionship(String rId)
    {
    Relationship relationship;
    // Type 8 is handled as a Word package and type 9 as an Excel package, as the case comments
    // say. Any other type yields null.
    switch (zipParser.getDocumentType())
      {
      // Word package
      case 8:
        relationship = zipParser.getDocumentRelationship(rId);
        break;
      // Excel package
      case 9:
        relationship = zipParser.getSpreadsheetRelationship(rId);
        break;
      default:
        return null;
      }
    return relationship;
    }

  /**
   * Gives the folder that relationship targets are joined to. It uses the same type codes as
   * getReletionship and returns null for any other type.
   */
  private String getRoot()
    {
    String root;
    switch (zipParser.getDocumentType())
      {
      // Word package
      case 8:
        root = "word/";
        break;
      // Excel package
      case 9:
        root = "xl/diagrams/";
        break;
      default:
        return null;
      }
    return root;
    }

  private DrawingPart addDrawingFile(String rId, Relationship relationship)
    {
    DrawingPart file = new DrawingPart();
    // file.path is kept without a leading '/'. Only the content-type lookup below needs the
    // '/'-prefixed form.
    file.path = PathUtils.join(getRoot(), relationship.getTarget());
    file.data = zipParser.readPart(file.path);
    file.contentType = zipParser.getPartContentType("/" + file.path);
    // The last argument tells the drawing whether the package holds a .rels part beside this one.
    drawing.addFile(rId, relationship.getType(), file.contentType, relationship.getTarget(), file.data, drawingFileContainsAssociatedRelFile(file.path));
    return file;
    }


  private boolean drawingFileContainsAssociatedRelFile(String filename)
    {
    // Every entry name is compared exactly with the backslash form of the rels name. For example,
    // "word/diagrams/data1.xml" is looked for as "word\diagrams\_rels\data1.xml.rels".
    for (String f : zipParser.getEntryNames())
      {
      String fileName = getRelsFilename(filename);
      fileName = fileName.replace('/', '\\');  // entry names are compared with back slashes
      if (f.equals(fileName))
        return true;
      }

    return false;
    }


  /**
   * Holds the resolved path, bytes and content type of the part being added. It lives only for the
   * duration of one addFile call.
   */
  private static class DrawingPart
    {
    public String path;
    public byte[] data;
    public String contentType;
    }

  //======================================================================================================================

  private void addEmbeddedResources(XmlDocument tinyDoc, DrawingPart file, DocHeader docHeader)
    {
    // There are two passes, one for standard DrawingML blips and one for the SVG blip extension.
    // An element's image is registered once per pass that finds it.
    processEmbeddedResources(tinyDoc, file, docHeader, "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
    processEmbeddedResources(tinyDoc, file, docHeader, "asvg", "http://schemas.microsoft.com/office/drawing/2016/SVG/main", "//asvg:svgBlip");
    }


  private void processEmbeddedResources(XmlDocument tinyDoc, DrawingPart file, DocHeader docHeader, String prefix, String namespace, String xpath)
    {
    XmlNodeList elements = tinyDoc.selectNodes(prefix, namespace, xpath);

    for (Iterator<XmlElement> it = elements.iterator(); it.hasNext(); )
      {
      XmlElement elem = it.next();
      // Null entries and blips with no embed reference, such as linked-only images, are skipped.
      if (elem == null || !(elem.hasAttribute("embed") || elem.hasAttribute("r:embed")))
        continue;

      // The embed attribute is tried first, then r:embed. The check above ensures one of them is
      // present.
      String rId = elem.getAttribute("embed"); // a:blip
      if (rId == null)
        rId = elem.getAttribute("r:embed");

      // now find the filename. from the rId.
      String relsFilename = getRelsFilename(file.path);
      Relationships relationships = zipParser.readRelationships(relsFilename);
      Relationship relationship = relationships.getRelationship(rId);
      String imageFilename = getImageFilename(relationship.getTarget());

      byte[] data = zipParser.readPart(imageFilename);
      // The extension is corrected from the image bytes before registering, so the picture type
      // derived from the name matches the data.
      imageFilename = ImageHandler.ensureCorrectExtension(imageFilename, data);

      // The DocHeader assigns the picture index. The drawing keeps only the rId-to-index pair, not
      // the image bytes.
      int index = docHeader.addPicture(imageFilename, HtmlImage.stringToTypeNoError(imageFilename), data, false);
      drawing.addImage(new ElementDrawing.DrawingImage(rId, index));
      }
    }

  private String getRelsFilename(String filename)
    {
    // The path must contain a '/'. For example, "xl/diagrams/drawing1.xml" gives
    // "xl/diagrams/_rels/drawing1.xml.rels".
    int index = filename.lastIndexOf('/');
    return filename.substring(0, index) + "/_rels/" + filename.substring(index + 1) + ".rels";
    }


  private String getImageFilename(String target)
    {
    // xl\drawings\_rels\drawing1.xml.rels
    // <Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData" Target="../diagrams/data1.xml"/>

    int index = target.indexOf('/');
    // Everything up to the first '/' is dropped. For a Word package, "../media/image1.png" becomes
    // "word/media/image1.png".
    // Images sit in the package media folder, so an Excel package uses "xl/" rather than the diagrams root.
    String root = zipParser.getDocumentType() == 9 ? "xl/" : getRoot();
    // For an Excel package, "../media/image1.png" becomes "xl/media/image1.png". A target with no
    // '/' gives indexOf -1, so the whole target is appended to the root.
    return root + target.substring(index + 1);
    }
  }
