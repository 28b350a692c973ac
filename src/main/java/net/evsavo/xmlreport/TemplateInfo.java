/*
 * Collects what a report needs to know about one template. The constructor copies the values of
 * three maps into sorted arrays and the three tag lists into a two-row-per-list array. When
 * autotag data is present, it reads a short header, decodes the base64 payload, inflates it to XML
 * and parses it. It then reads the root-path attribute, the batch text, the datasource profiles
 * and the template variables from that XML. A failure while decoding clears the version and XML
 * text, while a failure while loading profiles or variables is logged and construction still
 * completes.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.StringUtils;

import org.apache.commons.io.IOUtils;

/** Information on the Template that we need to share around.
 *
 */
public class TemplateInfo {
    private int templateType;
    /**
     * Values of the variables map, sorted in natural order; the map keys are dropped and duplicate
     * values are kept.
     */
    private String[] vars;
    private String[] datasources;
    private String[] podGuids;
    private String autotagData;
    private String autotagVersion;
    /**
     * Inflated XML text; it stays null when there is no autotag data, when the header does not
     * match, or when decoding fails.
     */
    private String autotagXml;
    /**
     * Value of the root-path attribute on the parsed document's root element, or null when there
     * is none.
     */
    private String rootPath;
    /**
     * One array per input tag list, in the same order as the lists passed to the constructor.
     */
    private BaseTag[][] tags;
    private ArrayList<DataSourceProfile> datasourceProfiles;
    private ArrayList<TemplateVariable> templateVariables;
    /**
     * Text of the /bear/batch element, filled in by loadDatasourceProfiles.
     */
    private String batchForEach;

    private static Log logger = Log.getLogger(TemplateInfo.class);

    /**
     * Tags must hold at least three lists, because toTagArrays reads indexes 0 to 2. Each map
     * value is cast to String, so a value of another type throws ClassCastException, and a null
     * value makes the sort throw. The two lists are created before any parsing, so the getters
     * return empty results rather than null when parsing stops early.
     */
    TemplateInfo(int templateType, Map mapDataSource, Map mapVars, Map mapGuids, String autotagData, List<List<BaseTag>> Tags) {
        this.templateType = templateType;
        this.autotagData = autotagData;
        batchForEach = batchForEach;
        tags = toTagArrays(Tags);
        datasourceProfiles = new ArrayList<>();
        templateVariables = new ArrayList<>();

        // turn the map to sorted arrays of the values
        vars = new String[mapVars.size()];
        // The index counter is reset before each of the three copy loops.
        int ind = 0;
        for (Object o : mapVars.values())
            vars[ind++] = (String) o;
        Arrays.sort(vars);

        datasources = new String[mapDataSource.size()];
        ind = 0;
        for (Object o : mapDataSource.values())
            datasources[ind++] = (String) o;
        Arrays.sort(datasources);

        podGuids = new String[mapGuids.size()];
        ind = 0;
        for (Object o : mapGuids.values())
            podGuids[ind++] = (String) o;
        Arrays.sort(podGuids);

        // With no autotag data, the version, XML and root path stay null, and the profile and
        // variable lists stay empty.
        if (autotagData == null || autotagData.length() == 0)
            return;
        XmlDocument xmlDocument;
        try {
            // format is "<version:length>" followed by the base64 of the deflated XML
            int posEnd = autotagData.indexOf('>');
            int posLen = autotagData.indexOf(':');
            // The header is accepted only if it starts with '<' and contains both ':' and '>',
            // with the colon before the '>'. The colon must be at index 25 or less, which allows a
            // version of up to 24 characters, and the '>' at most 22 characters after the colon.
            // For example, "<1.0:1234>..." gives posLen 4 and posEnd 9, so the version is "1.0"
            // and the length is "1234". The charAt(0) call is safe here because empty data has
            // already returned.
            if (autotagData.charAt(0) == '<' && posEnd != -1 && posLen <= 25 && posEnd <= posLen + 22 && posLen != -1 && posLen <= posEnd) {
                autotagVersion = autotagData.substring(1, posLen).trim();
                // A length field that is not a number throws NumberFormatException, which the
                // catch below turns into a cleared version and XML.
                long origLen = Long.parseLong(autotagData.substring(posLen + 1, posEnd));
                // Keeping the length within int range lets it be cast to int for the inflate limit
                // and bounds the size of the output buffer.
                if (origLen < 0 || origLen > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("autotag length " + origLen);
                // A payload that is not valid base64 throws here and is handled by the same catch.
                byte[] data = Base64Encoder.decode(autotagData.substring(posEnd + 1).getBytes());
                Inflater decompresser = new Inflater();
                decompresser.setInput(data, 0, data.length);
                // inflate incrementally so the buffer only grows with the data actually present
                ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // The loop stops once the declared length is reached or the stream ends, so the
                // output never grows beyond origLen. For example, an origLen of 20000 is read in
                // chunks of 8192, 8192 and 3616 bytes.
                while (inflated.size() < origLen && !decompresser.finished()) {
                    int count = decompresser.inflate(chunk, 0, (int) Math.min(chunk.length, origLen - inflated.size()));
                    // Inflate returns 0 when it needs more input, as with a truncated payload, or
                    // when it needs a preset dictionary; breaking out avoids an endless loop and
                    // leaves the XML shorter than declared.
                    if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                        break;
                    inflated.write(chunk, 0, count);
                }
                byte[] xml = inflated.toByteArray();
                // Frees the native memory held by the inflater.
                decompresser.end();
                autotagXml = EvsavoWrapper.encodeUTF8(xml);
                // The text is encoded back to UTF-8 bytes so that XmlDocument can parse it from a
                // stream.
                xmlDocument = XmlDocument.parse(IOUtils.toInputStream(autotagXml, "UTF-8"));
                if (xmlDocument.getRoot().hasAttribute("root-path"))
                    rootPath = xmlDocument.getRoot().getAttributeValue("root-path");
            } else
                return;
        } catch (Exception e) {
            // Any failure in the header, decoding, inflating or parsing ends construction here,
            // with the version and XML text cleared and both lists left empty.
            DebugException2.breakIfDebug();
            autotagVersion = null;
            autotagXml = null;
            return;
        }

        // Profiles are loaded before variables. loadDatasourceProfiles catches its own exceptions,
        // so this catch only sees failures from the variables step, and templateVariables keeps
        // whatever was assigned before the failure.
        try {
            loadDatasourceProfiles(xmlDocument, rootPath);
            loadTemplateVariables(xmlDocument, rootPath);
        } catch (Exception e) {
            logger.warn("templateType()", e);
        }
    }

    public int getTemplateType() {
        return templateType;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String[] getVars() {
        return vars;
    }

    public String[] getDatasources() {
        return datasources;
    }

    public String[] getPodGuids() {
        return podGuids;
    }

    public BaseTag[][] getTags() {
        return tags;
    }

    public String getBatchForEach() {
        return batchForEach;
    }

    public String getAutotagData() {
        return autotagData;
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this object.
     */
    public List<DataSourceProfile> getDatasourceProfiles() {
        return (datasourceProfiles);
    }

    /**
     * Builds a new array on each call; the TemplateVariable elements inside it are shared, not
     * copied.
     */
    public TemplateVariable[] getTemplateVariables() {
        if (templateVariables != null)
            return templateVariables.toArray(new TemplateVariable[templateVariables.size()]);
        else
            return new TemplateVariable[0];
    }

    public String getAutotagXml() {
        return autotagXml;
    }

    public String getAutotagVersion() {
        return autotagVersion;
    }

    /**
     * Lists after index 2 are ignored; fewer than three lists throws IndexOutOfBoundsException.
     */
    private BaseTag[][] toTagArrays(List<List<BaseTag>> tagLists) {
        BaseTag[][] result =
                {
                        tagLists.get(0).toArray(new BaseTag[tagLists.get(0).size()]),
                        tagLists.get(1).toArray(new BaseTag[tagLists.get(1).size()]),
                        tagLists.get(2).toArray(new BaseTag[tagLists.get(2).size()])
                };
        return result;
    }


    /** Load the variables from the template information.
     *
     * @param xmlDocument
     *            The XML extra part, that holds the variables.
     */
    private void loadTemplateVariables(XmlDocument xmlDocument, String rootDir)
            throws Exception {
        // Expects the parsed document to have a bear root element; FromXml reads the template-vars
        // child from it.
        XmlElement2 bear = (XmlElement2) xmlDocument.selectSingleNode("/bear");

        //Now load a bear
        templateVariables = TemplateVariable.FromXml(bear);
        // Both the allowed and default values are converted in place, after the whole variable
        // list has been built.
        for (TemplateVariable varOn : templateVariables) {
            convertValues(varOn.getAllowedValues());
            convertValues(varOn.getDefaultValues());
        }
    }

    /**
     * Replaces EvsavoDateTime values with their temporal form; other values are left as they
     * are.
     */
    private void convertValues(List<TemplateVariableValue> allValues) {
        // Each value object is changed in place, so every list or variable that holds the same
        // object sees the converted value.
        for (TemplateVariableValue valOn : allValues) {
            valOn.convertValueToJavaRuntime();
        }
    }


    /** Load the batch and the datasource profiles from the template information.
     *
     * @param xmlDocument
     *            The XML extra part, that should hold the profiles.
     */
    private void loadDatasourceProfiles(XmlDocument xmlDocument, String rootPath) {
        // An exception at any point stops the loading and is logged; profiles added before it
        // remain in the list.
        try {
            XmlNode nodeBatch = xmlDocument.selectSingleNode("/bear/batch");
            // batchForEach keeps its previous value when there is no batch element.
            if (nodeBatch != null)
                batchForEach = nodeBatch.getText();
            XmlNodeList nodeList = xmlDocument.selectNodes("/bear/profiles/profile");
            // If no profile list is found, no profiles are added, but a batch value already read
            // is kept.
            if (nodeList == null) {
                DebugException2.breakIfDebug();
                return;
            }
            for (Iterator itProfile = nodeList.iterator(); itProfile.hasNext(); ) {
                XmlElement2 profileElem = (XmlElement2) itProfile.next();
                Map<String, String> datasourceProps = new HashMap<>();
                List<DataSourceProfile.DataSet> datasets = new ArrayList<>();
                String name = null;
                String vendorType = null;
                XmlAttribute2[] attributes = profileElem.getAttributeList();
                // Profile attributes with null or empty values are skipped. The name attribute
                // becomes the profile name and every other attribute goes into the property map,
                // where a later attribute with the same local name replaces an earlier one.
                for (int index = 0; index < attributes.length; index++) {
                    XmlAttribute2 attrOn = attributes[index];
                    if (StringUtils.isNullOrEmpty(attrOn.getValue()))
                        continue;
                    if (attrOn.getLocalName().equals("name")) {
                        name = attrOn.getValue();
                    } else {
                        datasourceProps.put(attrOn.getLocalName(), attrOn.getValue());
                    }
                }
                // Vendor attributes go into the same property map as the profile attributes and,
                // being added later, replace profile attributes with the same local name. Unlike
                // the profile attributes, empty vendor values are not skipped. full-type becomes
                // the vendor type.
                XmlElement2 venderElem = (XmlElement2) profileElem.selectSingleNode("./vendor");
                if (venderElem != null) {
                    attributes = venderElem.getAttributeList();
                    for (int index = 0; index < attributes.length; index++) {
                        XmlAttribute2 attrOn = attributes[index];
                        if (attrOn == null)
                            continue;
                        if (attrOn.getLocalName().equals("full-type")) {
                            vendorType = attrOn.getValue();
                        } else {
                            datasourceProps.put(attrOn.getLocalName(), attrOn.getValue());
                        }
                    }

                    // Each dataset gets its own property map; its name and select attributes are
                    // held apart and may be null when they are absent.
                    XmlNodeList datasetList = venderElem.selectNodes("datasets/dataset");
                    for (Iterator itDataset = datasetList.iterator(); itDataset.hasNext(); ) {
                        XmlElement2 elemDataset = (XmlElement2) itDataset.next();
                        String dsName = null;
                        String dsSelect = null;
                        Map<String, String> datasetProps = new HashMap<>();
                        attributes = elemDataset.getAttributeList();
                        for (int index = 0; index < attributes.length; index++) {
                            XmlAttribute2 attrOn = attributes[index];
                            if (attrOn == null)
                                continue;
                            if (attrOn.getLocalName().equals("name"))
                                dsName = attrOn.getValue();
                            else if (attrOn.getLocalName().equals("select"))
                                dsSelect = attrOn.getValue();
                            else
                                datasetProps.put(attrOn.getLocalName(), attrOn.getValue());
                        }
                        datasets.add(new DataSourceProfile.DataSet(dsName, dsSelect, datasetProps));
                    }
                }
                // A profile is added even with no name attribute or no vendor element; in that
                // case the name or vendor type is null and the dataset list is empty.
                datasourceProfiles.add(new DataSourceProfile(name, vendorType, datasourceProps, datasets));
            }
        } catch (Exception e) {
            logger.warn("setDatasources()", e);
        }
    }

    /** Is this string non-empty and all whitespace?
     *
     * @param s The string we are interested in.
     * @return true if the string is not empty and all whitespace.
     */
    private static boolean isBlank(String s) {
        int length = s.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(s.charAt(i)))
                    return false;
            }
            return true;
        } else
            return false;
    }


    /**
     * Holds the map and list it is given without copying them, and its getters return those same
     * objects.
     */
    public static final class DataSourceProfile {
        private String name;
        private String vendorType;
        private Map<String, String> properties;
        private List<DataSet> datasets;

        DataSourceProfile(String name, String vendorType, Map<String, String> properties, List<DataSet> datasets) {
            this.name = name;
            this.vendorType = vendorType;
            this.properties = properties;
            this.datasets = datasets;
        }

        public String getName() {
            return (name);
        }

        public String getVendorType() {
            return (vendorType);
        }

        public Map<String, String> getProperties() {
            return (properties);
        }

        public List<DataSet> getDatasets() {
            return (datasets);
        }

        /**
         * Created only by the enclosing class while it reads dataset elements.
         */
        public static final class DataSet {
            private String name;
            private String select;
            private Map<String, String> properties;

            private DataSet(String name, String select, Map<String, String> properties) {
                this.name = name;
                this.select = select;
                this.properties = properties;
            }

            public String getName() {
                return (name);
            }

            public String getSelect() {
                return (select);
            }

            public Map<String, String> getProperties() {
                return (properties);
            }
        }
    }
}
