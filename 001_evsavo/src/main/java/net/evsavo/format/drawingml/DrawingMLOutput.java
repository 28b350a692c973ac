package net.evsavo.format.drawingml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.util.StringUtils;

/**
 * Utilities to turn an ElementDrawing into actual output data.
 */
public class DrawingMLOutput
  {
  /** Update the ElementDrawing for output: make the object id and name unique and rename the files of the
   *  drawing to use the new shape number. mapObjectId maps each new id assigned to the drawing object
   *  back to its original id.
   * @param drawing  drawing object in report (which itself contains all the parts for this drawing object).
   * @param mapObjectId A filled in map of new object id to old one. The new id is added to it.
   * @param idName A filled in list of the object name numbers already used. The new number is added to it.
   * @param rIdList List of rIds for the individual files in the drawing object (one for each of drawing.getFiles()).
   * @param prefix Namespace prefix to find the object containing the ID we are concerned with.
   * @param namespace Namespace of the object containing the ID we are concerned with.
   * @param xpath xpath expression that locates the object containing the ID we are concerned with.
   */
  public static void update(ElementDrawing drawing, Map<Integer,Integer> mapObjectId, List<Integer> idName, List<String> rIdList,
                            String prefix, String namespace, String xpath)
    {
    // Files are visited in getFiles() order, and rIdList is read by the same position, so the two
    // lists must line up and rIdList must be at least as long.
    Iterator<ElementDrawing.DrawingFile> fi = drawing.getFiles().iterator();
    try
      {
      XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawing.getXml().getBytes("UTF8")));
      // first allocate a new id.
      XmlElement prId = (XmlElement)doc.selectElement(prefix, namespace, xpath);
      // With no element at the xpath, the drawing and both lists are left unchanged, including the
      // file names.
      if (prId == null)
        return;
      String strOrigId = prId.getAttribute("id");
      // The new id starts at the original id (or 1 if absent) and is raised past every id already
      // assigned. For example, original 3 with keys {2, 5} gives 6.
      int id = StringUtils.isNullOrEmpty(strOrigId) ? 1 : Integer.valueOf(strOrigId);
      for (Integer idOn : mapObjectId.keySet())
        {
        id = Math.max(id, idOn + 1);
        }
      mapObjectId.put(id, Integer.valueOf(strOrigId));
      String strNewId = Integer.toString(id);
      prId.setAttribute("id", strNewId);


      int shapeNum = 1;
      String name = "Diagram ";
      String strOrigName = prId.getAttribute("name");
      if (!StringUtils.isNullOrEmpty(strOrigName))
        {
        int pos = strOrigName.lastIndexOf(' ');
        if (pos != -1)
          {
          try
            {
            // A name such as "Diagram 4" splits at its last space into "Diagram " and 4. If the
            // tail is not a number, the default "Diagram " and 1 are kept.
            shapeNum = Integer.valueOf(strOrigName.substring(pos+1));
            name = strOrigName.substring(0, pos).trim() + " ";
            }
          catch (NumberFormatException ex)
            {
            DebugSupport.checkpoint();
            }
          }
        }

      for (Integer idOn : idName)
        {
        // The shape number is raised past every number already used. For example, used {1, 4} with
        // original 2 gives 5.
        shapeNum = Math.max(shapeNum, idOn + 1);
        }
      idName.add(shapeNum);
      prId.setAttribute("name", name + shapeNum);


      // The compatExt spid and creationId are rewritten only when the id actually changed.
      if (!strOrigId.equals(strNewId))
        {
        // updates spid in compatExt.
        XmlElement compatExt = (XmlElement) doc.selectElement("a14", "http://schemas.microsoft.com/office/drawing/2010/main", "//a14:compatExt");
        if (compatExt != null)
          {
          String strOrigSpid = compatExt.getAttribute("spid");
          // Only the trailing id is swapped, so original 3 and new 7 turn a spid ending in "3"
          // into the same prefix ending in "7".
          if (strOrigSpid != null && strOrigSpid.endsWith(strOrigId))
            compatExt.setAttribute("spid", strOrigSpid.substring(0, strOrigSpid.length() - strOrigId.length()) + strNewId);
          }


        XmlElement creationId = (XmlElement) doc.selectElement("a16", "http://schemas.microsoft.com/office/drawing/2014/main", "//a16:creationId");
        if (creationId != null)
          {
          String strOrigCreateId = creationId.getAttribute("id");
          // A fresh braced GUID keeps copies of the same drawing from sharing a creationId.
          if (!StringUtils.isNullOrEmpty(strOrigCreateId))
            creationId.setAttribute("id", "{" + UUID.randomUUID().toString() + "}");
          }
        }

      XmlElement relIds = (XmlElement) doc.selectElement("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");

      int fileNum = -1;
      while (fi.hasNext())
        {
        fileNum++;
        DebugSupport.check(fileNum > 0);
        ElementDrawing.DrawingFile file = fi.next();
        String filename = file.getFilename();

        // we also need to update file names and content ids so they work the same way.
        String rId = rIdList.get(fileNum);
        int lastDot = filename.lastIndexOf('.');
        int lastSlash = filename.lastIndexOf('/');
        String baseName = "";
        if (file.getType().endsWith("diagramData"))
          {
          baseName = "data";
          // need to re-set the relId as we have a new rId.
          relIds.addAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
          }
        else if (file.getType().endsWith("diagramLayout"))
          {
          baseName = "layout";
          relIds.addAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
          }
        else if (file.getType().endsWith("diagramQuickStyle"))
          {
          baseName = "quickStyle";
          relIds.addAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
          }
        else if (file.getType().endsWith("diagramColors"))
          {
          baseName = "colors";
          relIds.addAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);
          }
        else if (file.getType().endsWith("diagramDrawing"))
          baseName = "drawing";
        // The folder and extension are kept and the base becomes the type name plus the shape
        // number. For example, "diagrams/data1.xml" with shape 5 becomes "diagrams/data5.xml".
        filename = filename.substring(0, lastSlash + 1) + baseName + shapeNum + filename.substring(lastDot);
        file.setFilename(filename);
        file.setRId(rId);
        }

      drawing.setXml(doc.serialize(false));
      }
    catch (TinyException ex)
      {
      // XML parse errors and encoding errors are rethrown unchecked with only the message.
      throw new RuntimeException(ex.getMessage());
      }
    catch (UnsupportedEncodingException ex)
      {
      throw new RuntimeException(ex.getMessage());
      }
    }
  }
