package net.evsavo.xmlreport.xsnv;

import net.evsavo.xmlreport.context.StyleMerger;

/**
 * The state shared by the imports of one report run (which styles, lists and formats of the
 * imported templates are already in the report): {@link StyleMerger} under the name the template
 * processor and the tag processor use. It is handed to the document importer with each import.
 */
public class TagRegistry extends StyleMerger {
}
