package net.evsavo.report.data;

import net.evsavo.format.DocumentPosition;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.xsnv.ElementStateStack;

/**
 * Extends the report access with per-run position, current tag and field state.
 */
public interface ProcessContext extends ProcessorContext {

	void onBegin();

	void onEnd();

	DocumentPosition getPosition();

	BaseTag getCurrentTag();

	String[] getFieldNames(boolean useMainList);

	int getLevel2();

	ElementStateStack getFieldStack();

	void setValue(ReportProcessor.ReportValue removeMode);

	/** The importer and the 002 handlers reach a 001 processor through its 002 names. */
	@Override
	default void onBeforeProcess() {
		onBegin();
	}

	@Override
	default void onAfterProcess() {
		onEnd();
	}

	@Override
	default String[] getListNames(boolean useMainList) {
		return getFieldNames(useMainList);
	}

	@Override
	default int getRowDepth() {
		return getLevel2();
	}

	@Override
	default ElementStateStack getDocumentState() {
		return getFieldStack();
	}

	@Override
	default void acceptValue(ReportProcessor.ReportValue value) {
		setValue(value);
	}
}
