package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.util.StringUtils;

/**
 * Updates a drawing's ids, names and relationship ids for output.
 * 
 */
public class DrawingMLOutput {
  /**
	 * Update all the relationship id's to the new ones we are using and update the matching id on any images we are sending along.
	 *
	 * @param element the singular drawing that is being updated in this part.
	 *
	 * @param mapObjectId
	 * 		The object id's we are using in this XML. A map between an object id on this drawing and the original value.
	 * 
	 * @param idName
	 * 		The shape names we are using in this XML.
	 *
	 * @param rIdList the relationship ids to give the drawing's files, in order.
	 *
	 * @param prefix the prefix used in the XPath below.
	 *
	 * @param namespace the namespace this drawing is in ("http://schemas.openxmlformats.org/drawingml/2006/main").
	 * 
	 * @param xpath the XPath for this drawing.
	 */
	public static void update(ElementDrawing element, Map<Integer, Integer> mapObjectId, List<Integer> idName,
      List<String> rIdList, String prefix, String namespace, String xpath)
	{
		Iterator fi;
		String filename, rId, baseName, strOrigId, strOrigName, strOrigSpid, strOrigCreateId;
		int pos, shapeNum, lastDot, lastSlash, id, fileNum;
		String strNewId, name;
		XmlElement2 prId, compatExt, creationId, relIds;
		XmlDocument doc;
		ElementDrawing.DrawingFile file;

		fi = element.getFiles().iterator();
		try {
		  doc = XmlDocument.parse(new ByteArrayInputStream(element.getXml().getBytes("UTF8")));
			prId = (XmlElement2) doc.selectSingleNodeWithNamespace(prefix, namespace, xpath);
      if (prId == null)
		    return;
		  
			// have a new unique id/number to use.
			strOrigId = prId.getAttributeValue("id");
			// strOrigId is only null-checked for this line. A null or empty id later throws from
			// Integer.valueOf and equals.
			id = (StringUtils.isNullOrEmpty(strOrigId)? 1 : Integer.valueOf(strOrigId));
			// The new id is one above every key already handed out in mapObjectId, and never below
			// the original id.
			for (Integer idOn : mapObjectId.keySet())
				id = Math.max(id, idOn + 1);
			// The map is keyed by the new id, which lets later drawings in this part see it as
			// taken.
			mapObjectId.put(id, Integer.valueOf(strOrigId)); // new id -> orig id
			strNewId = Integer.toString(id);
			prId.addAttributeChecked("id", strNewId);

      // fix up the drawing name
      shapeNum = 1;
      name = "Diagram ";
      strOrigName = prId.getAttributeValue("name");
      if (!StringUtils.isNullOrEmpty(strOrigName)) {
        // A name such as "Diagram 3" splits into a prefix and a number. If the tail isn't numeric,
        // the default "Diagram " and 1 are kept.
        pos = strOrigName.lastIndexOf(' ');
        if (pos != -1)
          try {
            shapeNum = Integer.valueOf(strOrigName.substring(pos + 1));
            name = strOrigName.substring(0, pos).trim() + " ";
          } catch (NumberFormatException e) {
            DebugException2.breakIfDebug();
          }
      }
      // use a shape number above all the ones already in use.
      for (Integer idOn : idName)
        shapeNum = Math.max(shapeNum, idOn + 1);
      idName.add(shapeNum);
      prId.addAttributeChecked("name", name + shapeNum);

      // Only when the id changed are a14 spid and a16 creationId rewritten to follow it.
      if (!strOrigId.equals(strNewId)) {
        // Office 2010+ ids that must follow the new id
        compatExt = (XmlElement2) doc.selectSingleNodeWithNamespace("a14", "http://schemas.microsoft.com/office/drawing/2010/main", "//a14:compatExt");
        if (compatExt != null) {
          strOrigSpid = compatExt.getAttributeValue("spid");
          // Only a spid that ends with the old id has that suffix swapped for the new id.
          if (strOrigSpid != null && strOrigSpid.endsWith(strOrigId))
          compatExt.addAttributeChecked("spid", strOrigSpid.substring(0, strOrigSpid.length()-strOrigId.length()) + strNewId);
        }
        creationId = (XmlElement2) doc.selectSingleNodeWithNamespace("a16", "http://schemas.microsoft.com/office/drawing/2014/main", "//a16:creationId");
        if (creationId != null) {
          strOrigCreateId = creationId.getAttributeValue("id");
          if (!StringUtils.isNullOrEmpty(strOrigCreateId))
  					creationId.addAttributeChecked("id", "{" + UUID.randomUUID().toString() + "}");
        }
      }
			
			// update the relids paragraph
      relIds = (XmlElement2) doc.selectSingleNodeWithNamespace("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
      // Starts at -1 so the first pre-increment yields index 0. breakIf flags any second file in
      // debug.
      fileNum = -1;
			while (fi.hasNext()) {
				DebugException2.breakIf(++fileNum > 0);
				file = (ElementDrawing.DrawingFile) fi.next();
				filename = file.getFilename();
				
				// rIdList must hold at least as many entries as the element has files, in file
				// order.
				rId = rIdList.get(fileNum);
				lastDot = filename.lastIndexOf('.');
				lastSlash = filename.lastIndexOf('/');
				baseName = "";
				if (file.getType().endsWith("diagramData")) {
					baseName = "data";
          // relIds is dereferenced without a null check, so a diagram file requires a dgm:relIds
          // element in the XML.
          relIds.addAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
				} else if (file.getType().endsWith("diagramLayout")) {
					baseName = "layout";
          relIds.addAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
				} else if (file.getType().endsWith("diagramQuickStyle")) {
					baseName = "quickStyle";
          relIds.addAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
				} else if (file.getType().endsWith("diagramColors")) {
					baseName = "colors";
          relIds.addAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
				}
				
        // A file matching none of the four types gets an empty base name, for example "3.xml". A
        // filename without a dot uses substring(-1) and throws.
        filename = filename.substring(0, lastSlash + 1) + baseName + shapeNum + filename.substring(lastDot);

				file.setFilename(filename);
				file.setId(rId);
			}
			element.setXml(doc.toXmlString(false));
		} catch (TinyException e) {
		  throw new RuntimeException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
      // we know this is UTF8
		  throw new RuntimeException(e.getMessage());
    }
	}
}
