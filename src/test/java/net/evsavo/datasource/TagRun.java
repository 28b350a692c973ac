package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;

/**
 * Test support: runs forEach and out tags of a template against a data source the way the report
 * processor does (tags made by BaseTag.factory, one node stack per row).
 */
public final class TagRun {

    private TagRun() {
    }

    /** The out tag's text for each row the forEach tag walks; the rows' var is "item". */
    public static List<String> outs(DataSourceProvider ds, String forEachSelect, String outSelect) throws Exception {
        DataSourceNode root = ds.getRootNode();
        ForEachTag each = (ForEachTag) BaseTag.factory("<wr:forEach select=\"" + forEachSelect + "\" var=\"item\">", 0, false);
        OutTag out = (OutTag) BaseTag.factory("<wr:out select=\"" + outSelect + "\"/>", 1, false);
        List<String> texts = new ArrayList<String>();
        // The stack holds the nodes above the tag; at the top level that is the root alone.
        DataSourceIterator it = root.iterator(each, new DataSourceNode[]{root});
        while (it.hasNext()) {
            DataSourceNode node = (DataSourceNode) it.next();
            // The stack ends with the current row so "${item}" resolves to it; String.valueOf
            // turns a null result into "null" rather than failing.
            texts.add(String.valueOf(node.getOut(out, new DataSourceNode[]{root, node}, Locale.US, null)));
        }
        return texts;
    }

    /**
     * For each row of the outer forEach (var "item"): its out text, then in brackets the out texts of
     * the inner forEach (var "sub") run under it.
     */
    public static List<String> nested(DataSourceProvider ds, String outerSelect, String outerOut, String innerSelect,
                                      String innerOut) throws Exception {
        DataSourceNode root = ds.getRootNode();
        ForEachTag outer = (ForEachTag) BaseTag.factory("<wr:forEach select=\"" + outerSelect + "\" var=\"item\">", 0, false);
        ForEachTag inner = (ForEachTag) BaseTag.factory("<wr:forEach select=\"" + innerSelect + "\" var=\"sub\">", 1, false);
        OutTag out1 = (OutTag) BaseTag.factory("<wr:out select=\"" + outerOut + "\"/>", 1, false);
        OutTag out2 = (OutTag) BaseTag.factory("<wr:out select=\"" + innerOut + "\"/>", 2, false);
        List<String> texts = new ArrayList<String>();
        DataSourceIterator it = root.iterator(outer, new DataSourceNode[]{root});
        while (it.hasNext()) {
            DataSourceNode node = (DataSourceNode) it.next();
            // One stack serves both the inner iterator and the outer out tag for this row.
            DataSourceNode[] stack = {root, node};
            List<String> subs = new ArrayList<String>();
            DataSourceIterator it2 = node.iterator(inner, stack);
            while (it2.hasNext()) {
                DataSourceNode sub = (DataSourceNode) it2.next();
                // Three levels deep, so the inner out can reach both "${sub}" and "${item}".
                subs.add(String.valueOf(sub.getOut(out2, new DataSourceNode[]{root, node, sub}, Locale.US, null)));
            }
            // The list's toString gives the bracket form, e.g. "Bob[Ink, Pad]", or "Ann[]" when
            // the inner forEach yields no rows.
            texts.add(node.getOut(out1, stack, Locale.US, null) + String.valueOf(subs));
        }
        return texts;
    }
}
