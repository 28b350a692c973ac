/*
 * Chooses which processor expands a template, based on the data.processor report property. A value
 * containing DataNodeVisitor sends the document to DataNodeProcessor; any other value uses
 * ReportProcessor.applyDatasources with the same arguments. Either way, a
 * TableForEachExpansionHandlerException is rethrown wrapped in a DataSourceException with code 0,
 * so callers only see the declared exception types.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.util.Map;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Document;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;

public abstract class DataProcessorSelector {

    public static Document processDocument(ProcessorContext caller, Map<String, DataSourceProvider> dataProviders, Document src, ProcessReport report,
                                           DataSourceIterator batchIterator, Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats,
                                           ErrorHandler errorHandler) throws OutputLimitationException, TemplateParseException, DataSourceException, TagException, IOException, InvalidImportException {
        String className = report.getProperties().getString("data.processor");

        // Once this branch is taken it either returns or throws, so the fallback below is never
        // reached from it.
        if (className.contains("DataNodeVisitor")) try {
            return DataNodeProcessor.processDocument(caller, dataProviders, src, report, batchIterator, batchParameters, phoneHomeStats, errorHandler);
        } catch (TableForEachExpansionHandlerException e) {
            throw new DataSourceException("Error in TableForEachExpansionHandler",e, 0);
        }
        try {
            return ReportProcessor.applyDatasources(caller, dataProviders, src, report, batchIterator, batchParameters, phoneHomeStats, errorHandler);
        } catch (TableForEachExpansionHandlerException e) {
            throw new DataSourceException("Error in TableForEachExpansionHandler",e, 0);
        }
    }

    public static String getProcessorName(ProcessReport report) {
        String className = report.getProperties().getString("data.processor");

        // The label matches the branch that processDocument takes for the same property value.
        if (className.contains("DataNodeVisitor"))
            return "XSNV-2";

        return "XSNV";
    }
}
