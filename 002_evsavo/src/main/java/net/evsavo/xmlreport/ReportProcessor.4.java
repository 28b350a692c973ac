package net.evsavo.xmlreport;

import com.itextpdf.text.BadElementException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartPart;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartSheetBuilder;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleHelper;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.context.DataSourceStack;
import net.evsavo.xmlreport.context.SpreadsheetState;
import net.evsavo.xmlreport.context.TagStack;
import net.evsavo.xmlreport.spreadsheet.conditional.FormatProcessor;

/**
 * Turns report tags into elements of the body document. Chart, out and query tags are handled
 * here. When the data mode is non-zero, each tag can also write a named element to the data output
 * at the end of elementStack.
 */
public class ReportProcessor implements ProcessorContext {
	private static final Log Log = net.evsavo.env.Log.getLogger(ReportProcessor.class);
	private final ReportProperties properties;

    private ChartSheetBuilder chartConverter = new ChartSheetBuilder();

    private boolean charOrParaAdded = false;
	private ErrorHandler errorHandler = new ErrorHandler();
	private WhitespaceMode expandMode;
	/** List of all data sources. */
	public DataSourceStack dataSources;

	private ProcessReport processReport;
	private ProcessReport.PhoneHomeStats phoneHomeStats;
	private Locale locale;
	private DocHeader docHeader;
	private DocBody body;
	public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
	/**
	 * The last writer in this list is the one addNamedElement writes to, so it must not be empty
	 * while the data mode is non-zero.
	 */
	private LinkedList<XmlWriter> elementStack;
	public TagStack tagStack = new TagStack();

	public enum SpreadsheetLinkStatus { LINK_NONE, LINK_GOOD, LINK_EMPTY }
	/**
	 * handle a chart tag.
	 * @param cur current position in body document.
	 * @param tag chart tag.
	 * @param chartEl chart element of the template.
	 * @return updated cur.
	 * @throws TagException
	 * @throws TinyException
	 *  @throws IOException
	 */
	private DocIterator processChart(DocIterator cur, ChartTag tag, ElementChart chartEl) throws TagException, IOException, 
		DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException, TableForEachExpansionHandlerException {

		// Checked before anything else, so a missing chart element neither writes a named element
		// nor counts toward the chart stats.
		if (null == chartEl)
			throw new IllegalArgumentException("Chart element cannot be null");

		addNamedElement(tag, null);
        phoneHomeStats.incrementCharts(); // For PhoneHome
		
		// The data set is fetched once and shared by both output paths.
		final IChartDataSet chartData = getChartData(tag);
		// In same-OpenXml mode the template chart is kept as a native chart with the data
		// attached. Otherwise renderChart picks native chart XML or an image.
		if(processReport.isSameOpenXml()) 
			return processChartSimple(chartEl, chartData, cur);
		else
			return renderChart(chartEl, tag, chartData, cur);
	}

    private IChartDataSet getChartData(ChartTag tag) throws DataSourceException {
    	final IChartDataSet data = dataSources.findNode(tag.getDatasource()).getData(tag, dataSources.nodesArray(), locale);
    	// Titles are built from the same data source node that supplied the data.
    	data.setTitles(new ChartTitles(dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), tag, locale));
    	return data;
    }

    private DocIterator processChartSimple(ElementChart chartEl, IChartDataSet data, DocIterator cur)
    		throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
		// The data and preparation go on the element returned by copy, not on chartEl as passed
		// in.
		chartEl = chartEl.copy(1, 0);
		chartEl.setChartData(data);
		chartConverter.prepareChart(chartEl);
		return processElement(cur, chartEl, true);
	}

	private DocIterator renderChart(ElementChart chartEl, ChartTag tag, IChartDataSet chartData, DocIterator cur)
			throws TableForEachExpansionHandlerException, TagException, IOException, DataSourceException, TemplateParseException,
			OutputLimitationException, InvalidImportException {

		// The size comes from the template's extent. ChartML is built before the size limits are
		// checked, so a ChartML failure throws even for charts that would take the native XML
		// path.
		Pair<Integer, Integer> chartDimensions = getChartSize(chartEl);
		ChartModel chartml = buildChartML(tag, chartData, chartDimensions.first, chartDimensions.second);
		chartEl = chartEl.copy(1, 0);

		try {

			//
			// Charts too large to render as an image are written as native chart XML:
			//
			if (!canRenderChart(tag, chartData)) {
				
				// Chart is over the limits in canRenderChart. It is written as chart XML filled
				// with the data, and no image is made. The data set stays attached to the element;
				// it is closed only on the image path below.
				chartEl.setChartXml(ChartXmlSupport.populateChartXml(chartEl.getChartXml(), (ChartTag)chartEl.getTag(), chartData, docHeader.getOfficeVersion()));
				String xml = ChartXmlSupport.updateDrawingDescription(chartEl.getDrawingXml(), null);
				chartEl.setDrawingXml(xml);
				chartEl.setTagged(true);
				chartEl.setChartData(chartData);
				return processElement(cur, chartEl, true);
			}
						
		} catch (TinyException | BadElementException e) {
			// If building the chart XML fails, the XML is cleared and the chart falls through to
			// image rendering.
			DebugException2.breakIfDebug();
			Log.warn("processChart", e);
			chartEl.setChartXml(null);
		} catch (TableForEachExpansionHandlerException e) {
			throw new RuntimeException(e);
		}
		
		//
		// Render all other charts as images:
		//
		try {
			final ChartProvider chartProvider = processReport.getChartProvider();
			if(chartProvider == null)
				throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.",  null);
				
			final int imageFormat = processReport.getChartRenderType();
			ElementPict pict = new ElementPict(	docHeader, 
					chartProvider.buildChart(chartml, chartData, chartDimensions.first, chartDimensions.second, locale, docHeader.getTheme(), imageFormat, docHeader).getImage(), 
					tag, imageFormat );
			// The image gets the same width and height it was rendered at.
			pict.setExtent(new Extent(chartDimensions.first, chartDimensions.second));
			// Excel output gets a fixed text wrap and z-order 1. Other formats keep the template's
			// z-order.
			if (docHeader.isExcelFormat()) {
				pict.textWrap = new TextWrap((byte) 110);
				pict.setZOrder(1);
			} else {
				pict.setZOrder(null == chartEl ? 0 : chartEl.getZOrder());
			}		
			pict.setTagged(true);
			return processElement(cur, pict,  true);
		} finally {
			chartData.close();
		}
	}

	/**
	 * Width is first and height is second in the pair.
	 */
	private Pair<Integer, Integer> getChartSize(ElementChart chart) {
		return new Pair<Integer, Integer>(chart.getExtent().getWidth(), chart.getExtent().getHeight());
	}

	private ChartModel buildChartML(ChartTag tag, IChartDataSet chartData, int chartWidth, int chartHeight) throws IOException, DataSourceException {
		try {
			ChartModel chartml = ChartXmlSupport.buildChartTagResult(tag, chartData, docHeader.getOfficeVersion());
			((ChartPart) chartml).setWidth(chartWidth);
			((ChartPart) chartml).setHeight(chartHeight);
			chartData.applyChartML(chartml, docHeader);
			return chartml;
		} catch (TinyException | BadElementException | TagException error) {
			throw new RuntimeException("Error processing ChartML for classic chart tag: " + tag.safeToText());
		}
	}

	/**
	 * Returns false when the chart is too busy to render as an image. The limits are: more than
	 * 255 graphs; more than 4000 points in a 3D graph or 32000 in a flat one; or more than 256000
	 * points over all graphs. Each limit is exceeded only when strictly greater.
	 */
	private boolean canRenderChart(ChartTag chartTag, IChartDataSet chartData) {
		boolean okToDoChart = true;

		// Check for valid # of graphs in chart:
		if (chartData.graphs().size() > 255) {
			DebugException2.breakIfDebug();
			return false;
		} else {

			// Check for valid # of points in chart:
			int totalPoints = 0;
			// Points are summed over every series of a graph, and the running total is checked
			// after each graph. Example: eight flat graphs of 30000 points reach 240000 and pass;
			// a ninth brings the total to 270000 and fails.
			for (int i = 0; i < chartData.graphs().size(); i++) {
				// 3D is decided per graph index, so each graph gets its own per-graph limit.
				boolean is3D = chartTag.is3D(i);
				int numPoints = 0;
				for (Object series : ((IGraphDataSet) chartData.graphs().get(i)).getSeries()) {
					numPoints += ((IChartSeries) series).getPlotPoints().length;
				}

				// Chart points check:
				boolean isChartTooBusy = (is3D && numPoints > 4000) || (!is3D && numPoints > 32000);
				if (isChartTooBusy) {
					okToDoChart = false;
					break;
				}

				// Total chart points check:
				totalPoints += numPoints;
				if (totalPoints > 256000) {
					okToDoChart = false;
					break;
				}
			}

		}
		return okToDoChart;
	}

	/**
	 * handle an out tag.
	 * @param cur current position in body document.
	 * @param tag out tag.
	 * @return updated cur.
	 * @throws TagException
	 * @throws TinyException
	 *  @throws IOException
	 */
	private DocIterator processOut(DocIterator cur, OutTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, 
                                               TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
		boolean addAsText = true;
		ValueFormatter.FormattedValue result = null;
		Object obj = null;

		boolean isExcelTemplate = docHeader.isExcelFormat();
		final int tableDepth = body.findNestedTableLevel();
		String format = tag.getFormat();

		String originalFormat = format;
		tag.scrubUnneededCharacterCodes();

		// first see if we should pull the formatting from cell.
		if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
			// grab field XML format string and apply it to value below
			String fmt = docHeader.getWorkbook().getFormatCode(body.getCellAt(tableDepth).getProps().resolveNumberFormat());
			// With no format on the tag, an Excel template inside a table takes the cell's format
			// code. If the cell has none, TIME falls back to "hh:mm:ss a" and anything else to
			// "General", so format is no longer empty on this path.
			if (null != fmt && fmt.length() > 0)
				format = fmt;
			else {
				if (tag.getAttribute("type").equals("TIME"))
					format = "hh:mm:ss a";
				else
					format = "General";
			}
		}

		try {
			// An empty select evaluates nothing. obj and result stay null, and only the display
			// and debug handling below can add output.
			if (tag.getNode().length() > 0) {
				MacroState wms = acquireMacroState();
				// An equation takes precedence. If it throws for any reason, the plain selected
				// value is used instead.
				if (null != tag.getAttribute("equation") && tag.getAttribute("equation").length() > 0) {
					try {
                        final String equation = tag.getAttribute("equation");
						obj = MacroEvaluator.evaluate(wms, equation, null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), locale, properties);
                    } catch (Exception e1) {
						Log.warn("processOut", e1);
						DebugException2.breakIfDebug();
						// otherwise just grab value without equation
						obj = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport,locale), wms);
					}
				} else
					obj = dataSources.findNode(tag.getDatasource()).getOut(tag, dataSources.nodesArray(), LocaleHelper.chooseParseLocale(processReport,locale), wms);
				releaseMacroState(wms);

				// The check runs before the null test, so a missing value can be reported or raise
				// here.
				errorHandler.check(tag, obj, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
				if (processReport.getDataMode() != 0) {
					addNamedElement(tag, tag.formatText(obj, null, locale, false,false).getText());
				}

				if (null != obj) {
					// Values are unboxed before the type tests below.
					obj = EvsavoWrapper.unbox(obj);

					// For PDF the value must be a byte array. The element is added and the method
					// returns at once, skipping display, condition, paragraph and field-index
					// handling.
					if (tag.getAttribute("type").equals("PDF")) {
						ElementPdf pdf = new ElementPdf(tag, new ByteArrayInputStream((byte[]) (byte[]) obj));
						body.addElement(pdf);
						return cur;
					}

					String formatArg = format;
					// With a pattern attribute, a named style (SHORT, MEDIUM, LONG, FULL) is not
					// passed to formatText.
					if (tag.containsAttribute("pattern")) {
						if (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL"))
							formatArg = null;
					}

					result = tag.formatText(obj, formatArg, locale, false, false);
					if (Log.isDebugEnabled())
						Log.debug("formatText(" + obj + ", " + formatArg + ", " + locale + ")");

					// The format is converted only after the first formatText, so later formatting
					// and cell number formats use the converted string.
					if (format.length() > 0)
						format = OutTag.convertFormat(format);

					if (tableDepth != -1) {
						ElementCell cell = body.getCellAt(tableDepth);
						// A cell that already holds content keeps its format. It loses any raw
						// value, and the text is still added below.
						if (!cell.isEmpty(true)) {
							// If cell has something in it already (like a picture), take it no further:
							cell.setRawValue(null);
							cell.setCellType((byte) 0);
						} else {
							
							int cellFormatNumber = cell.getProps().resolveNumberFormat();
	
							if (isExcelTemplate) {
								String excelFormat = docHeader.getWorkbook().getFormatCode(cell.getProps().resolveNumberFormat());
								// A cell with no format code of its own gets the tag's format
								// added to the workbook, unless that format contains "General".
								if ((null == excelFormat || excelFormat.length() == 0) && (format.length() > 0) && !format.contains( "General") )
									// def format - lets add in
									cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat(format);
									
								// Do not set format if it contains @:
								boolean okToConvert = format != null && format.indexOf('@') == -1;
								
								if (!okToConvert)  { 
									cell.setCellType((byte) 0);
								} else {
									// if string, now is time to convert it.
									if (obj instanceof String) {
										// A string value is tried first as a locale number, then
										// as a date for the tag's type. On success the display
										// text is reformatted from the converted value.
										Number num = NumberUtils.parseLocalized((String) obj, locale);
										if (null != num) {
											obj = num;
											result = tag.formatText(obj, format, locale, false, false);
										} else {
											Object date = StringTagFormatter.dataToRaw((String) obj, tag.getAttribute("type"), format, locale, false);
											if (date instanceof Date) {
												obj = date;
												result = tag.formatText(obj, format, locale, false, false);
											}
										}
									}
								}
							} else {
								// Outside Excel templates, any non-empty format is added to the
								// workbook.
								if (format.length() > 0) {
									cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat(format);
								}
							}
							
							boolean hasType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
							// The type attribute, or the value's class, picks a number format only
							// when the tag gives no format. An unknown type leaves the cell's
							// format as it is.
							if (format.length() == 0) {
								if (hasType) {
									switch (tag.getAttribute("type")) {
										case "NUMBER":
											cellFormatNumber = 3;
											break;
										case "CURRENCY":
											cellFormatNumber = docHeader.getWorkbook().getOrAddNumberFormat("\"$\"#,##0.00");
											break;
										case "PERCENT":
											cellFormatNumber = 10;
											break;
										case "BOTH":
											cellFormatNumber = 22;
											break;
										case "DATE":
											cellFormatNumber = 14;
											break;
										case "TIME":
											cellFormatNumber = 21;
											break;
									}
								} else if (obj instanceof Date) {
									cellFormatNumber = 14;
								} else if (obj instanceof Number) {
									cellFormatNumber = 2;
								}
							}
							// Props are replaced and the cell is flagged only when the format id
							// actually changes.
							if (cellFormatNumber != cell.getProps().resolveNumberFormat()) {
								cell.setProps(new ElementCellProps(cell, cell.getProps())); 
								cell.getProps().setNumberFormat(cellFormatNumber);	// update the format id
								cell.setConditionalFormatApplied(true);
							}
	
							// Cleared first, so a value that is neither a number nor a date leaves
							// no raw value.
							cell.setRawValue(null);
							if (obj instanceof Number || obj instanceof Date || obj instanceof EvsavoDateTime) {
								DebugException2.breakIf(obj instanceof Date);
								cell.setRawValue(obj);
								// A cell already of type 2 keeps its type.
								if (cell.getCellType() != 2)
									cell.setCellType(obj instanceof Number ? (byte) 1 : (byte) 6);
	
								// Non-Excel output always adds text. In Excel only a type-0 cell
								// does. With a type attribute, a pattern forces text; otherwise
								// text is added when the format is empty or contains '@'.
								addAsText = !isExcelTemplate || (cell.getCellType() == 0);
								if (!addAsText && hasType) {
									if (null != tag.getAttribute("pattern") && tag.getAttribute("pattern").length() > 0)
										addAsText = true;
									else
										addAsText = (null == format) || format.length() == 0 || format.indexOf('@') != -1;
								}
	
								// The format is recorded only for values stored raw, with no
								// condition, and not for typed tags in Excel templates.
								if (!addAsText && !tag.containsAttribute("condition") && !(isExcelTemplate && hasType))
									tagStack.currentState().recordFormat(result);
							} else {
								cell.setCellType((byte) 0);
							}
						}
					}
				}
			}
		} catch (DataSourceException dse) {
			// An ignored error returns cur with nothing added: no text, paragraph or field index.
			// A DataSourceException is tagged with this tag if it has none.
			if (!errorHandler.ignore(tag, dse)) {
				if (null == dse.getTag())
					dse.setProperties(tag);
				Log.warn("processOut", dse);
				throw dse;
			}
			return cur;
		} catch (NumberFormatException nfe) {
			if (!errorHandler.ignore(tag, nfe)) {
				Log.warn("processOut", nfe);
				throw nfe;
			}
			return cur;
		} catch (IOException pfe) {
			if (!errorHandler.ignore(tag, pfe)) {
				Log.warn("processOut", pfe);
				// A read failure is rethrown as a DataSourceException unless the tag ignores it.
				throw new DataSourceException("Error processing PDF read from tag select", pfe, 1);
			}
			return cur;
		}

		ElementPara prevPara = tagStack.currentState().getPara();
		ElementChar prevChar = tagStack.currentState().getChar();
		ElementPara newPara = null;
		ElementChar newChar = null;

		// With no current body, a paragraph and character run are started, copied from the
		// previous state when present, so the text has a container. They are closed with
		// ElementParaEnd below.
		if (body.getCurrentBody() == null) {
			if (null != prevPara)
				newPara = prevPara.copy(0, 0);
			else
				newPara = new ElementPara();

			if (null != prevChar)
				newChar = prevChar.copy(3, 0);
			else
				newChar = new ElementChar();

			body.addElement(newPara);
			body.addElement(newChar);
			tagStack.currentState().setPara(newPara);
			tagStack.currentState().setChar(newChar);
		}

		// The display attribute is tried first. If it yields an iterator, no text is inserted here
		// and the table cell loses its raw value and type.
		DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), null == result ? null : result.getText(), cur, tag.getDatasource());
		if (null != rtn) {
			tagStack.currentState().clearState();
			if (tableDepth != -1) {
				ElementCell cell = body.getCellAt(tableDepth);
				cell.setRawValue(null);
				cell.setCellType((byte) 0);
			}
			cur = rtn;
		} else if (tag.containsAttribute("condition")) {
			// A condition receives "" when there is no formatted value.
			cur = applyConditionalFormatting2(cur, tag, result == null ? "" : result.getText(), obj, false);
		} else if (null == result && processReport.isDebugMode())
			cur = processElement(cur, new ElementText("Nonexistent node: " + tag.toText()), true);
		else if (addAsText && null != result && result.getText().length() > 0) {
			// A colored value gets a character element with that fore color before the text. The
			// iterator from processElement is not kept.
			if (null != result.getColor()) {
				ElementChar chrColor;
				ElementChar chr = tagStack.currentState().getChar();
				if (null != chr)
					chrColor = new ElementChar(chr);
				else
					chrColor = new ElementChar();
				chrColor.setForeColor( new ColorProperty(result.getColor()));
				processElement(cur, chrColor, false);
			}
			
			cur = insertText(cur, result.getText());
		}

		if (null != newPara) {
			tagStack.currentState().setPara(newPara);
			tagStack.currentState().setChar(newChar);
			body.appendElement(new ElementParaEnd(newPara));
		}
		// Runs on every path that reaches here, after the text is inserted.
		copyFieldIndex(body, cur);
		return cur;
	}

	/**
	 * If there is a field index at the cursor and a text at the top of dest, add a copy of the field index
	 * holding that text to dest.
	 *
	 * @param dest document to copy to.
	 * @param src document to copy from.
	 */
	private void copyFieldIndex(DocBody dest, DocIterator src) {
		// Acts only when the next source element is a field index entry and the top of dest is
		// text. It then advances src past the entry.
		if (!(src.peek() instanceof ElementFieldIndexEntry) || !(dest.findTopElement() instanceof ElementText))
			return;

		ElementFieldIndexEntry xe = ((ElementFieldIndexEntry) src.advance());
		xe = new ElementFieldIndexEntry(xe, 3);
		ElementText text = (ElementText) dest.findTopElement();
		xe.setText(text.getText());
		dest.addElement(xe);
	}
	
    /**
     * Add a named element to the namespace of a data output stream. Does nothing if processReport.getDataMode() ==
     * 0.
     *
     * @param tag tag being read from report.
     * @param text the text of the element, otherwise null.
     * @return the element stream just written to.
     * @throws DataSourceException
     * @throws TinyException
     */
    private XmlWriter addNamedElement(BaseTag tag, String text) throws DataSourceException, TinyException {
		if (processReport.getDataMode() == 0)
			return null;
        // Brackets around a nickname are stripped, so "[Total]" gives "Total" and "[]" gives "".
        // An empty or unusable name falls back to the tag's node name.
        String name = tag.getAttribute("nickname");
        if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
            name = name.substring(1, name.length() - 1);
        name = StringUtils.makeSafeElementName(name);
        if (null == name || name.length() == 0)
            name = tag.tagNodeName();
        XmlWriter element = elementStack.getLast().writeText(name);
        // Bit 4 writes every attribute and takes precedence over bit 2, which writes only the
        // select. Bit 1 closes the element with the text when text is non-null.
        if ((processReport.getDataMode() & 4) != 0) {
            for (Object o : tag.getAttributes().entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                element.addNamespace2((String) entry.getKey(), (String) entry.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
			DebugException2.breakIfDebug();
            element.addNamespace2("select", tag.getNode());
        }
		if ((processReport.getDataMode() & 1) != 0 && null != text)
			element.endElement(text);
        return element;
    }

    /**
     * Apply conditional formatting to an excel out tag.
     *
     * @param cur location to add element to.
     * @param tag out tag to parse and evaluate.
     * @param s string returned by out tag. It will be added to the document.
     * @param obj node returned by the select.
     * @param isTemplate if true, the character after the text is not added.
     */
    private DocIterator applyConditionalFormatting2(DocIterator cur, OutTag tag, String s, Object obj, boolean isTemplate)  throws DataSourceException, InvalidImportException, TagException, OutputLimitationException, TemplateParseException, IOException, TableForEachExpansionHandlerException {
        String property = null;
        try {
            if (!tag.containsAttribute("condition"))
                return cur;

            property = tag.getAttribute("condition");

            String convertedToSingleLine = org.apache.commons.lang3.StringUtils.trim(property);
            // Syntax: sets separated by ";;", each "condition::formatting[::stopIfTrue]",
            // formatting settings separated by "//". Example: "c1::f1//f2;;c2::f3::true" applies
            // f1 and f2 when c1 holds, then f3 and stops when c2 holds. An empty attribute yields
            // no sets and plain text.
            String[] sets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens( convertedToSingleLine , ";;");
            if (sets.length == 0) {
                return insertText(cur, s);
            }

            // Both start as copies of the current character. Settings change preChar only;
            // postChar is written after the text to restore the run.
            ElementChar preChar = new ElementChar(tagStack.currentState().getChar());
            ElementChar postChar = new ElementChar(tagStack.currentState().getChar());
            ElementCell cell = null;
            if (body.hasAnyTable()) {
                cell = body.getCellAt(body.findNestedTableLevel());
                if (cell.getCellType() == 7)
                    cell.setCellType((byte) 0);
            }
            for (String set : sets) {
                String[] conditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(org.apache.commons.lang3.StringUtils.trim(set), "::");

                // A set without formatting is skipped.
                if (conditionSet.length < 2) {
                    continue;
                }

                String condition = org.apache.commons.lang3.StringUtils.trim(conditionSet[0]);
                String formatting = org.apache.commons.lang3.StringUtils.trim(conditionSet[1]);
                String stopIfTrue = conditionSet.length >= 3 ? org.apache.commons.lang3.StringUtils.trim(conditionSet[2]) : "false";

                // Conditions are evaluated as formulas, so a missing leading "=" is added.
                if (!condition.startsWith("=")) {
                    Log.info(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
                    condition = "=" + condition;
                }
                MacroState wms = acquireMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray(), locale, wms, properties);
                releaseMacroState(wms);
                if (result) {
                    if (null != cell)
                        cell.setConditionalFormatApplied(true);
                    String[] formatSettings = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(org.apache.commons.lang3.StringUtils.trim(formatting), "//");
                    for (String formatSetting : formatSettings) {
                        String format = org.apache.commons.lang3.StringUtils.trim(formatSetting);

                        // Each setting gets a fresh processor and state but shares preChar and the
                        // cell. A non-empty text from a later setting overrides earlier ones.
                        FormatProcessor formatProccesor = new FormatProcessor();
                        SpreadsheetState xsnvState = createState(preChar, cell);
                        formatProccesor.apply( format, tag, xsnvState, obj);

                        // When text is set by text="" don't insert the default value.
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(xsnvState.text))
                            s = xsnvState.text;
                    }
                    // Every true set applies in order unless a matched set has stopIfTrue "true",
                    // in any case.
                    if (stopIfTrue.equalsIgnoreCase("true"))
                        break;
                }
            }

            if (!preChar.equals(postChar))
                cur = processElement(cur, preChar, true);

            cur = insertText(cur, s);
            if (null != postChar && !isTemplate)
                cur = processElement(cur, postChar, true);

            return cur;
        } catch (Exception exc) {
            Log.warn("applyConditionalFormatting(" + property + ")", exc);
            cur = insertText(cur, s);
            return cur;
        }
    }

    private SpreadsheetState createState(ElementChar preChar, ElementCell cell) {
        SpreadsheetState state = new SpreadsheetState();
        state.preChar = preChar;
        state.cell = cell;
        state.locale = locale;
        state.setReport(this);
        state.docHeader = docHeader;
        return state;
    }
	
	private DocIterator processQuery(DocIterator cur, QueryTag tag) throws DataSourceException, TinyException {
		try {
			boolean resultExists = dataSources.findNode(tag.getDatasource()).addQuery(tag, dataSources.nodesArray());
			// A query with no result is reported to the error handler as a null value.
			errorHandler.check(tag, resultExists ? true : null, dataSources.findNode(tag.getDatasource()), dataSources.nodesArray());
			body.advanceBody(cur); // keep up-to-date
			addNamedElement(tag, null);
			return cur;
		} catch (DataSourceException dse) {
			if (errorHandler.ignore(tag, dse))
				return cur;
			Log.warn("processQuery", dse);
			throw dse;
		}
	}
    
    /**
     * Holds the first cell of a vertical merge and its row index.
     */
    static private class VerticalMerge {
    	ElementCell cell;
    	int rowIndex;
    	
    	public VerticalMerge(ElementCell firstVertParent, int firstVertRowIndex) {
    		cell = firstVertParent;
    		rowIndex = firstVertRowIndex;
    	}

		public boolean hasCell() {
			return null != cell;
		}
    	
    	public void release() {
    		if (null != cell) {
	    		// A merge spanning fewer than two rows is cleared. Calling release again does
	    		// nothing, since the cell is dropped.
	    		if (cell.getVertMergeSpan() < 2) {
	    			cell.clearVertMerge();
	    		}
    		}
    		cell = null;
    	}
    }

}
