package net.evsavo.report.data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;

/**
 * Utility class relating to data providers and datasource selection for data source nodes.
 */
class DataSourceTagTracker {
    /**
     * Open tags that need a provider not in the map are pushed here so later end and data tags at
     * the same level can be matched against them.
     */
    private final Deque<BaseTag> tagStack;
    /**
     * Providers keyed by datasource name; a tag whose datasource name has no key here is treated
     * as referring to an unknown datasource.
     */
    private final Map<String, DataSourceProvider> dataProviders;

    DataSourceTagTracker(Map<String, DataSourceProvider> dataProviders) {
        // The map is kept by reference, so providers added to it later change the result of later
        // checks.
        this.dataProviders = dataProviders;
        this.tagStack = new ArrayDeque<>();
    }

    /**
     * The same check for the tag state of the node processor.
     */
    boolean handleTag(BaseTag tag, TagState scope) {
        return process(tag, () -> scope.tag);
    }

    /**
     * Returns true when the tag is to be passed over as referring to an unknown datasource, false
     * when it is processed as usual. It also updates the stack: push tags with an unknown
     * datasource are pushed here, and a matching end tag pops.
     */
    protected boolean process(BaseTag tag, java.util.function.Supplier<BaseTag> scopeTag) {
        if (needsNewDataSource(tag)) {
            if (isPushTag(tag)) {
                this.tagStack.push(tag);
            }
            // The scope tag is read only after any push. It comes from the node processor's tag
            // state, not from this stack.
            BaseTag startTag = scopeTag.get();
            if ((tag.getXmlType() == BaseTag.CASE)
                    && (startTag != null)) {
                if (startTag.getXmlType() == BaseTag.SWITCH) {
                    // Copies the enclosing start tag's datasource attribute onto this tag.
                    tag.getAttributes().put("datasource", startTag.getAttribute("datasource"));
                    return false;
                }
                // A case whose scope is not a switch keeps its unknown datasource and is passed
                // over.
                return true;
            }
            return true;
        }
        // With nothing pushed, no unresolved datasource is open, so the tag is passed over.
        if (this.tagStack.isEmpty()) {
            return false;
        }
        // Only tags at the same level as the innermost pushed tag match it; nested tags at other
        // levels are not claimed.
        if (((isEndTag(tag)) || (isDataTag(tag)))
                && (tag.getLevel() == tagStack.peek().getLevel())) {
            // A data tag at this level does not pop, so the matching end tag still finds the
            // pushed tag.
            if (isEndTag(tag)) {
                // An end tag closes the pushed tag; a data tag matches it but leaves it on the
                // stack.
                this.tagStack.pop();
            }
            return true;
        }
        return false;
    }

    private boolean isDataTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            case BaseTag.ELSE:
            case BaseTag.CASE:
                return true;
        }
        return false;
    }

    private boolean isEndTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            case BaseTag.END_FOREACH:
            case BaseTag.END_IF:
            case BaseTag.END_LINK:
            case BaseTag.END_SWITCH:
            case BaseTag.END_REPEAT:
            case BaseTag.END_ROWEXPAND:
            case BaseTag.END_COLUMNEXPAND:
                return true;
        }
        return false;
    }

    /**
     * Each type here has its end type in isEndTag. A type added to one list and not the other
     * leaves pushed tags that are never popped.
     */
    private boolean isPushTag(BaseTag tag) {
        switch (tag.getXmlType()) {
            case BaseTag.FOREACH:
            case BaseTag.IF:
            case BaseTag.LINK:
            case BaseTag.SWITCH:
            case BaseTag.REPEAT:
            case BaseTag.ROWEXPAND:
            case BaseTag.COLUMNEXPAND:
                return true;
        }
        return false;
    }

    private boolean needsNewDataSource(BaseTag tag) {
        // True only when the tag type uses a datasource and its name has no entry in the providers
        // map.
        return (usesDatasource(tag)) && (!this.dataProviders.containsKey(tag.getDataSourceName()));
    }

    private boolean usesDatasource(BaseTag tag) {
        return getTagAttributes(tag).isUseDatasource();
    }

    private TagAttributes getTagAttributes(BaseTag tag) {
        // The datasource attributes are looked up by the tag's XML type, not by the tag instance.
        return DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tag.getXmlType());
    }
}
