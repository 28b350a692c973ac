package net.evsavo.report.data;

import net.evsavo.format.DocumentPosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.TagVisitor;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.xsnv.ElementStateStack;

/**
 * Extends the report access with per-run position, current tag and field state.
 */
public interface ProcessContext extends ReportAccess, TagVisitor {

	void onBegin();

	void onEnd();

	DocumentPosition getPosition();

	BaseTag getCurrentTag();

	String[] getFieldNames(boolean useMainList);

	int getLevel();

	ElementStateStack getFieldStack();

	void setValue(ReportProcessor.ReportValue removeMode);
}
