/*
 * Callback surface that element handlers use to reach the running processor: its position, current
 * tag, document tag state and value hand-off, on top of report access and tag visiting.
 */
package net.evsavo.report.data;

import net.evsavo.format.DocumentPosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportProcessor.ReportValue;
import net.evsavo.xmlreport.TagVisitor;
import net.evsavo.xmlreport.context.TagStack;

public interface ProcessorContext extends ReportAccess, TagVisitor {

    void onBeforeProcess();

    void onAfterProcess();

    DocumentPosition getPosition();

    BaseTag getCurrentTag();

    String[] getListNames(boolean useMainList);

    int getRowDepth();

    TagStack getDocumentState();

    void acceptValue(ReportValue value);
}
