package net.evsavo.xmlreport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.tags.TagPropUtil;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.ImportPair;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.PathUtils;
import net.evsavo.util.StringUtils;
import net.evsavo.util.dataxml.DataWriterElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataContext;
import net.evsavo.xmlreport.xsnv.TagRegistry;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class TemplateProcessor implements
		ProcessContext {
	public enum LinkState {
		LINK_NONE, LINK_GOOD, LINK_EMPTY
	};

	/** the base logger */
	private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

	/** default to no inline for elements inserted via a template --  use inline to override on the tag */
	private static boolean defaultInline = false;

	/** access providers, loaded on first use */
	private List<BaseAccessProvider> accessProviders = null;

	private final ReportProperties properties;

	private int lastIndex = -1;

	private ErrorHandler errorHandler = new ErrorHandler();

	/** used when an import tag has no use-parent-format attribute */
	private boolean defaultUseParentFormat;

	private ProcessReport report;

	private Locale locale;

	private DocHeader header;

	private DocBody body;

	public ElementSection currentSection;

	/** position info that receives the import filename */
	private DocumentPosition position2 = position;

	private DocIterator processImport2(DocIterator li, ImportTag tag,
                                       boolean isPendingImport) throws TagException, DataSourceException,
			TemplateParseException, OutputLimitationException, TinyException,
			IOException, InvalidImportException,
			TableForEachExpansionHandlerException {
		String select = tag.getAttribute("select");
		String cachedResourceExtension = "";
		DataSourceNode datasourceNode;
		String filename;
		try {
			MacroState macroState = acquireMacroState();
			datasourceNode = dataContext.getNode(tag.getDatasource());

            // Selects pointing at the cached resource area are resolved through the resource
            // cache, which also yields the real extension of the cached item; that extension
            // replaces "resourcecache" later.
            if (select.contains("file://resources/")) {
                ImportPair<String,String> ret = resolveCachedImport(tag, datasourceNode, select, macroState);
                filename = ret.first;
                cachedResourceExtension = ret.second;
            } else {
                filename = datasourceNode.getImport(tag, dataContext.getStack(), LocaleResolver.resolveLocale(report, locale), macroState);
				if (filename != null && filename.contains("file://resources/")) {
					ImportPair<String,String> ret = resolveCachedImport(tag, datasourceNode, filename, macroState);
					filename = ret.first;
					cachedResourceExtension = ret.second;
				}
            }
			// Not reached when the lookup throws, so the macro state is only released on success.
			releaseMacroState(macroState);
		} catch(DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				LOG.error("processImport", dse);
				throw dse;
			}
			// An ignored data source error drops the import and leaves the iterator where it was.
			return li;
		}

		errorHandler.check(tag, filename, dataContext.getNode(tag.getDatasource()), dataContext.getStack());

		position2.setImportFilename(filename);

		// A non-null iterator means the display condition suppressed output; the import is
		// recorded with kind 0 and nothing is read.
		DocIterator rtn = applyDisplayCondition(tag.getAttribute("display"),
				filename, li, tag.getDatasource());
		if (rtn != null) {
			DebugSupport.assertTrue(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0,
						tag.toText(), filename));
			return rtn;
		}
		// The "default" attribute is tried first only when the select produced nothing; a second
		// use follows if reading the selected file fails.
		if (tag.containsAttribute("default")
				&& (filename == null || filename.length() == 0)) {
			filename = tag.getAttribute("default");
			if (filename != null && filename.length() > 0)
				position2.setImportFilename(filename);
		}
		// Nothing to import: in debug mode a visible marker text replaces the tag, otherwise the
		// tag yields no output.
		if (filename == null || filename.length() == 0) {
			DebugSupport.assertTrue(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0,
						tag.toText(), null));
			if (report.isDebugMode())
				return processElement(li,
						new ElementText("Nonexistent node: " + tag.toText()),
						true);
			return li;
		}

		filename = PathUtils.cleanFilename(filename.trim());

		try {
			if (tag.containsAttribute("connection-string")) {
				String val = tag.getAttribute("connection-string").trim();
				// A value written as ${name} is replaced by the report parameter of that name,
				// e.g. "${conn}" looks up "conn"; an unknown name fails with code 12.
				if (val.startsWith("${") && val.endsWith("}")) {
					Object connStr = report.getParameters().get(
							val.substring(2, val.length() - 1));
					if (connStr == null)
						throw new DataSourceException(
								"Import tag has undefined connection string "
										+ val,
								12);

					tag.getAttributes().put("connection-string",
							connStr.toString());
				}
			}

			LoadStream data = null;
			String url = filename;
			try {
				String baseDirectory = report.getProperties().getString("base.directory");
				try {
					url = buildImportUrl(tag, filename, baseDirectory);

					if (LOG.isDebugEnabled())
						LOG.debug("read import tag file. connection string = "
								+ StringUtils.scrubPassword(url));

					BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
					if (provider == null)
						throw new DataSourceException(
								"Import tag uses unsupported connection string "
										+ url,
								12);
					if (filename.startsWith("http") && filename.contains(";")) {
						data = provider.readImport(
								url,
								baseDirectory,
								filename.split(";").length - 1);
					} else {
						data = provider.readImport(url, baseDirectory);
					}
				} catch (Exception ex) {
					try {
						if (tag.containsAttribute("default")) {
							filename = tag.getAttribute("default");
							if (filename != null && filename.length() > 0) {
								DebugSupport.assertTrue(filename.contains(";"));
								DebugSupport.assertTrue(tag.containsAttribute("connection-string"));
								position2.setImportFilename(filename);
								url = buildImportUrl(tag, filename, baseDirectory);

								if (LOG.isDebugEnabled())
									LOG.debug("read import tag default file. connection string = "
											+ StringUtils.scrubPassword(url));

								BaseAccessProvider provider = findAccessProvider(
										url, baseDirectory);
								if (provider == null) {
									DebugSupport.trap();
									throw new DataSourceException(
											"Import tag uses unsupported connection string "
													+ url,
											12);
								}
								data = provider.readImport(url,
										baseDirectory);
							}
						}
						if (data == null)
							throw ex;
					} catch (Exception e) {
						// Non data source failures are wrapped with code 27 so the outer handler
						// can attach tag details; the url is scrubbed of passwords before it
						// appears in the message.
						DataSourceException dse = null;
						if (e instanceof DataSourceException) {
							dse = (DataSourceException) e;
						} else {
							dse = new DataSourceException(
									"Could not load file: "
											+ StringUtils.scrubPassword(url), e,
									27);
						}
						throw dse;
					}
				}
			} catch (DataSourceException e) {
				// Adds tag, stack and properties to the exception before the error handler decides
				// whether to ignore it.
				DataSourceProvider provider = datasourceNode.getDataSourceProvider();
				provider.populateDatasourceException(e, tag, dataContext.getStack());
				e.setFullTag(tag.safeToText());
				e.setProperties(tag);
				if (!errorHandler.ignore(tag, e)) {
					LOG.error("processImport", e);
					throw e;
				}
				return li;
			}

			DataWriterElement elemDataXml = null;
			// A provider returning no data is reported as code 6 with the full path resolved
			// against the report base directory.
			if (data == null) {
				filename = PathUtils.fullPath(
								report.getBaseDirectory(),
								filename);
				DebugSupport.assertTrue(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0,
							tag.toText(), filename));

				throw new TagException(6,
						filename, tag);
			} else {
				elemDataXml = createDataElement((BaseTag) tag, (String) null);
				if (elemDataXml != null) {
					DebugSupport.trap();
					elemDataXml.setAttribute("value", filename);
				}
			}

			// Keeps the name as selected; the provider may report a different filename, which then
			// drives the extension.
			String importFileName = filename;
			if (data != null && data.getFilename() != null
					&& data.getFilename().length() > 0) {
				filename = data.getFilename();
				position2.setImportFilename(filename);
			}

			// The extension comes from the last dot, e.g. "logo.PNG" gives "png"; a name without a
			// dot gives "".
			String ext;
			int ind = filename.lastIndexOf('.');
			if (ind == -1)
				ext = "";
			else
				ext = filename.substring(ind + 1).toLowerCase();
			// An explicit type overrides the extension, except that type "bitmap" on an svg file
			// keeps "svg" so it is still handled as svg.
			if (tag.containsAttribute("type")) {
				String type = tag.getAttribute("type")
						.toLowerCase();
				if (type.equals("hex_template")
						|| type.equals("base64_template"))
					type = "TEMPLATE";
				if (type.equals("bitmap") && ext.equals("svg")) {
				} else {
					ext = type;
				}
			}
			ext = ext.toLowerCase();

			// resource cache handle here
			if (ext.equals("resourcecache") && cachedResourceExtension != null && !cachedResourceExtension.isEmpty()) {
				ext = cachedResourceExtension;
			}

			// Word documents and templates are imported as nested templates.
			if (isWordDocExtension(ext) || ext.equals("template")) {
				// Inside an xlsx report, an xls import seen for the first time is parked by
				// filename with its tag and section, and returns without output; a later call with
				// isPendingImport set processes it.
				if ((!isPendingImport) && report.isTemplateTypeXLSX()
						&& FilenameUtils.getExtension(importFileName).startsWith("xls")) {
					pendingImports.put(filename, new ImportPair<ImportTag, ElementSection>(tag,
							currentSection));
					return li;
				}

				// The data element stays on the element stack only while the nested template is
				// imported, and is popped right after.
				if (elemDataXml != null) {
					DebugSupport.trap();
					elementStack.add(elemDataXml);
				}
				if (importInfos != null)
					importInfos.add(new ImportInfo(1,
							tag.toText(), data.getFilename()));

				// The parent format and inline flags fall back to the class defaults when the tag
				// lacks the attribute; only the exact text "true" enables them.
				String maintainParentHeaders = TagPropUtil.getOverwriteParentHeaderValue(tag.getAttribute("overwrite-parent-headers"));
				li = importTemplate(
								li,
								filename,
								data.getStream(),
								tag.getInlineMode(),
								tag.getAttribute("break"),
								null,
								BaseTag.useChildStyles(tag, properties),
								(tag.containsAttribute("use-parent-format") ? tag
										.getAttribute(
												"use-parent-format")
										.equals("true") : defaultUseParentFormat),
								false,
								(tag.containsAttribute("inline") ? tag
										.getAttribute(
												"inline")
										.equals("true") : defaultInline),
								importState, maintainParentHeaders);
				data.close();

				if (elemDataXml != null) {
					DebugSupport.trap();
					elementStack.removeLast();
				}
				return li;
			}

			if (ext.equals("pdf")) {
				DebugSupport.assertTrue(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(3,
							tag.toText(), data.getFilename()));

				body.addElement(new ElementPdf(tag, data.getStream()));
				data.close();
				return li;
			}

			if (ext.equals("txt")) {
				DebugSupport.assertTrue(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(4,
							tag.toText(), data.getFilename()));

				// The text is decoded with the platform default charset.
				byte[] buf = IOUtils.toByteArray(data.getStream());
				data.close();
				return insertText(li, new String(buf));
			}

			// Anything that is neither a template, pdf, text nor an image type is rejected: code
			// 16 when the name is empty, else code 4.
			if (!ImageHandler.CanHandle(ext) && !ext.equals("bitmap")) {
				DebugSupport.assertTrue(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(
							0,
							tag.toText(), data.getFilename()));
				if (filename.length() == 0)
					throw new TagException(
							16, "",
							tag);
				throw new TagException(4,
						filename, tag);
			}

			// ImageHandler canHandle = true

			boolean isLinked = false;

			// Linking is only done for non-svg images with type BITMAP or no type; the picture
			// data then records the name as selected rather than the provider's name.
			if (tag.containsAttribute("image-source") &&
					"linked".equals(tag.getAttribute("image-source")) &&
					!ext.equals("svg") && 
					("BITMAP".equals(tag.getAttribute("type")) ||
					!tag.containsAttribute("type"))) {
				
				isLinked = true;
			}
			
			try {
				if (importInfos != null)
					importInfos.add(new ImportInfo(2,
							tag.toText(), data.getFilename()));
				MacroState macroState = acquireMacroState();
				ElementPict block = buildPicture(tag, data.getStream(),
						ext, dataContext, macroState);
				releaseMacroState(macroState);
				
				if (isLinked) {
					DocHeader.PictData pd = header.getPictData(block.getPictId());
					pd.setLinkedFilename(importFileName);
				}
				li = processElement(li, block, true);
			} catch (DataSourceException e) {
				// When the tag ignores type errors, a bad image is logged as an issue and the tag
				// produces no output.
				if (tag.getErrorHandling().ignoreType()) {
					String msg = "invalid bitmap";
					errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
					return li;
				}
				LOG.error("processBitmap", e);
				throw e;
			}

			data.close();
			return li;
		} catch (FileNotFoundException fnfe) {
			LOG.error("processImport", fnfe);
			// Only names without a drive or scheme colon past index 1 are made absolute against
			// the base directory for the message.
			if (filename.indexOf(':') < 2) {
				File file = new File(filename);
				if (!file.isAbsolute()) {
					if (report.getBaseDirectory() != null
							&& report.getBaseDirectory().length() > 0)
						file = new File(report.getBaseDirectory(), filename);
					filename = file.getAbsolutePath();
				}
			}
			if (report.isDebugMode())
				return processElement(li,
						new ElementText("File not found: " + filename),
						true);
			throw new TagException(5, filename,
					tag);
		} catch (IOException ioe) {
			LOG.error("processImport", ioe);
			// Connection strings (with ';') are not turned into file paths for the message.
			if (filename != null && filename.indexOf(';') == -1) {
				try {
					File fullFilename = new File(filename);
					if (!fullFilename.isAbsolute()
							&& report.getBaseDirectory() != null
							&& report.getBaseDirectory().length() != 0) {
						fullFilename = new File(report.getBaseDirectory(),
								filename);
					}
					filename += " (" + fullFilename.getAbsolutePath() + ')';
				} catch (Exception ex) {
					DebugSupport.trap();
				}
			}
			String msg = (ioe.getMessage() == null ? filename : filename
					+ ", " + ioe.getMessage());
			if (report != null && report.isDebugMode()) {
				return processElement(li, new ElementText(
						"File IO error: " + msg), true);
			}
			throw new TagException(6, msg, tag,
					ioe);
		}
	}

	private ElementPict buildPicture(BaseTag tag, InputStream stream,
			String ext, DataContext nodeStack, MacroState macroState) throws DataSourceException,
			IOException, TagException {
		ElementPict pict;
		// Tags without picture data get a new picture with default stretch settings; OutTag takes
		// its type from the attribute, others from the extension.
		if (!(tag.getData() instanceof ElementPict)) {
			LOG.warn("The tag " + tag.safeToText()
					+ " should have type='BITMAP' set");
			pict = new ElementPict(header, stream, tag,
					HtmlImage.stringToTypeNoError(ext));
			pict.setStretch(new ElementPict.ElementStretch(
					new net.evsavo.document.element.drawing.StretchSettings()));
		} else if (tag instanceof OutTag) {
			pict = new ElementPict(header, stream, (ElementPict) tag.getData(),
					tag.getAttribute("type"));
		} else {
			pict = new ElementPict(header, stream, (ElementPict) tag.getData(),
					HtmlImage.stringToTypeNoError(ext));
		}

		// Aspect ratio is always ignored for imported pictures.
		pict.setIgnoreAspectRatio(true);

		String altImageText = tag.getAttribute("image-alt-text");
		// Alt text is evaluated as a select against the tag's data source; a null result falls
		// back to the literal attribute text.
		if (!StringUtils.isNullOrEmpty(tag.getAttribute("image-alt-text"))) {
			Map tempTagProps = new HashMap();
			tempTagProps.put("select", tag.getAttribute("image-alt-text"));
			tempTagProps.put("datasource", tag.getAttribute("datasource"));
			OutTag tempOut = new OutTag(tempTagProps, true, false);
			Object rawOut = nodeStack
					.getNode(tag.getDatasource())
					.getOut(tempOut, nodeStack.getStack(), locale, macroState);
			altImageText = (rawOut == null) ? tag.getAttribute("image-alt-text") : rawOut.toString();
		}
		pict.setAltText(altImageText);

		return pict;
	}

	/** whether imports use the parent's format, from the report properties. */
	private boolean createHeaderState() {
		return properties.getBoolean("use.parent.format");
	}

	/**
	 * build a url from the import filename and connection string.
	 */
	private String buildImportUrl(BaseTag tag, String filename,
			String baseDirectory) {
		String url;
		// A semicolon filename not starting with http is already a connection string; anything
		// else is wrapped as "Url=...".
		if (filename.contains(";") && !filename.startsWith("http")) {
			url = filename;
			if (LOG.isDebugEnabled())
				LOG.debug("\"url\" returned by import tag select is a connection string. connStr = "
						+ StringUtils.scrubPassword(filename));
		} else {
			url = "Url=" + filename;
		}
		// Provider is found from the tag's connection string first, then from the url. Url
		// properties are put over the tag's, so they win on duplicate keys.
		if (tag.containsAttribute("connection-string")) {
			String connStr = tag.getAttribute("connection-string");
			BaseAccessProvider provider = findAccessProvider(connStr,
					baseDirectory);
			if (provider == null)
				provider = findAccessProvider(url, baseDirectory);
			if (provider == null) {
				DebugSupport.trap();
				url += ';' + tag.getAttribute("connection-string");
			} else {
				Map mapUrl = provider.getConnectionStringProperties(url);
				Map mapConnStr = provider.getConnectionStringProperties(connStr);
				mapConnStr.putAll(mapUrl);
				url = provider.createConnectionString(mapConnStr);
			}
		}

		String prot = StringUtils.getConnectionStringProperty(url,
				"AccessProvider");
		// Without an AccessProvider property, http names or base directories use AllHttp and
		// everything else uses FileSystem.
		if (prot == null || prot.length() == 0) {
			url += ";AccessProvider="
					+ ((PathUtils.isHttp(filename) || PathUtils.isHttp(baseDirectory)) ? "AllHttp"
							: "FileSystem;");
		}
		return url;
	}

	private BaseAccessProvider findAccessProvider(String connectionString,
			String baseDir) {
		// Providers are loaded once, on first lookup, and reused.
		if (accessProviders == null)
			accessProviders = AccessProviderFactory.providers();
		return AccessProviderFactory.getAccessProvider(accessProviders,
				connectionString, baseDir);
	}

	/**
	 * Reads the bitmap for the tag and adds it to the current place in
	 * the report.
	 */
	private DocIterator processBitmap(DocIterator li, OutTag tag)
			throws DataSourceException, IOException, TagException,
			TinyException, TemplateParseException, OutputLimitationException,
			InvalidImportException, TableForEachExpansionHandlerException {
		InputStream stream = null;
		ElementPict block;
		try {
			MacroState macroState = acquireMacroState();
			stream = dataContext.getNode(tag.getDatasource())
					.getBitmap(tag, dataContext.getStack(), macroState);
			releaseMacroState(macroState);
	
			DataWriterElement elemDataXml = createDataElement((BaseTag) tag,
					(String) null);
	
			// The display condition only needs emptiness: null for no stream, "" for an empty
			// stream, and a placeholder otherwise.
			String fakeVal = (stream == null ? null : (stream.available() == 0 ? ""
					: "fake"));
			if (applyDisplayCondition(tag.getAttribute("display"), fakeVal, li,
					tag.getDatasource()) != null)
				return li;
	
			if (stream == null || stream.available() == 0) {
				if (report.isDebugMode())
					return processElement(
							li,
							new ElementText("Nonexistent node: "
									+ tag.toText()), true);
				return li;
			}
	
			// An empty extension lets the picture type come from the tag data or stream.
			block = buildPicture(tag, stream, "", dataContext, macroState);
			stream.close();
	
			// Data mode bit 8 asks for the picture bytes to be written as base64 text into the
			// data element.
			if (elemDataXml != null
					&& (report.getDataMode() & 8) != 0) {
				DebugSupport.trap();
				byte[] data = Base64Encoder.encode(
						header.getPictData(block.getPictId()).getData(), true);
				elemDataXml.setText(EvsavoWrapper.encodeUTF8(data));
			}
		} catch (DataSourceException dse) {
			if (tag.getErrorHandling().ignoreType()) {
				String msg = "invalid bitmap";
				if (stream != null) {
					// The stream content goes into the issue message, cut to 27 characters plus "
					// ..." when longer.
					String result = IOUtils.toString(stream);
					msg = (String.format("invalid bitmap '%s'", result.length() > 27 ?
							result.substring(0, 27) + " ..." :
								result));
				}
				errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
				return li;
			}
			LOG.error("processBitmap", dse);
			throw dse;
		}

		return (processElement(li, block, true));
	}

	/** info about the imports processed, or null */
	public List<ImportInfo> importInfos;

	public List<List<ImportInfo>> importInfos2 = new ArrayList<List<ImportInfo>>();

	/** the current stack of data elements for nested template imports. */
	private LinkedList<DataWriterElement> elementStack;

	private static class TableBounds {

		/** Start index inclusive of the current table containing the iterator. -1 if not within table. */
		private int startIndex = -1;

		/** End index inclusive of the current table containing the iterator. -1 if not within table. */
		private int endIndex  = -1;

		/** 
		 * Determines the start index (first row) and end index (last row) of the current table of the body.
		 * 
		 * @param body body whose current table to find the bounds for.
		 */
		public TableBounds(DocBody body) {
			// Both bounds stay -1 when the body has no current table; otherwise they are the first
			// and last row at that table's nesting level.
			ElementTable table = body.getCurrentTable();
			if (table != null) {
				int level = table.getNestingLevel();
				startIndex = body.getTableStartRow(level);
				endIndex = body.getTableEndRow(level);
			}
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
	}

	/** xls template imports held back for later processing, by filename */
	private final Map<String,ImportPair<ImportTag,ElementSection>> pendingImports = new HashMap<String,ImportPair<ImportTag,ElementSection>>();

	public DataContext dataContext;
	
	public int expansionCount = 0;

	/** tag state passed on to imported templates. */
	private TagRegistry importState = new TagRegistry();
	
	private static class VerticalMerge {
		ElementCell cell;
		int rowIndex;
		
		public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
			cell = firstVertParent;
			rowIndex = firstVertRowIndex;
		}
		
		public boolean hasCell() {
			return cell != null;
		}
		
		public void release() {
			// Release clears the merge only when the cell spans fewer than two rows, then always
			// forgets the cell.
			if (cell != null && cell.getVerticalSpan() < 2) {
				cell.clearVerticalMerge();
			}
			cell = null;
		}
	}

}
