package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.xmlreport.context.DataSourceStack;

/**
 * Evaluate Import tags.
 *
 */
class ImportEvaluator extends TagHandler {

	/**
	 * Constructor.
	 * 
	 * @param tag the associated tag.
	 * @param cxt the DataSourceStack to use.
	 * @param ctx the processContext to use
	 */
	ImportEvaluator(ImportTag tag, DataSourceStack cxt, ReportContext ctx) {
        super(tag, cxt, ctx);
    }

	String evaluate() throws DataSourceException, TagException {
		// The import result is returned as a string from the shared call path.
		return (String) run();
	}

	@Override
    protected Object execute() throws DataSourceException {
        // The locale is resolved for every evaluation from the report and the locale setting, so
        // the import is formatted for that locale.
        Locale loc = LocaleResolver.resolveLocale(context.getReport(), context.getLocale());
        return dataSource
                .getImport((ImportTag) tag, dataSources, loc, processor);

    }

}
