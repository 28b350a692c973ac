/*
 * Turns chart series read from IGraphDataSet sources into the arrays ChartDirector draws from, and
 * gathers axis ranges across them. CategoryDataSet sends each series' plot points through the
 * private DataTable. DataTable lines every series up on one shared, de-duplicated category list,
 * fills gaps with nulls and sorts Date categories. It then yields per-series ColoredValue arrays,
 * flattened error bars and per-category stack sums. ScatterDataSet instead keeps raw x, y and
 * optional bubble-size arrays per series, together with their extremes. DataSetList collects
 * either kind, and BarRanges and ScatterRanges extend it to compute per-axis-side extremes on the
 * first query and cache them, so every data set should be added before the first range query.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Chart;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.UnitConverter;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A factory for creating and accessing the data sets required by the ChartDirector
 * library.
 */
public abstract class ChartDataSets {
    /**
     * Shared by every nested class; CategoryDataSet writes a debug line when it replaces a zero
     * y-value, and ScatterDataSet warns about null coordinates.
     */
    public static Log log = Log.getLogger(ChartDataSets.class);
    /**
     * Base class for containers of client (ChartDirector) data sets.
     */
    public static abstract class DataSetBase {

        /**
         * Returns the number of series (this can be different from the number of
         * y-values per data point).
         * @return See method description.
         */
        public abstract int getSeriesCount();

        /**
         * Returns the series title at the given index.
         *
         * @param i A valid series index (non-negative, less than getSeriesCount()).
         * @return See method description.
         */
        public abstract String getSeriesTitle(int i);

        /**
         * Indicates whether this data set is guaranteed to have three y-values or
         * uncertain otherwise.
         */
        public abstract boolean hasErrorValues();

        /**
         * Returns the smallest series order value; both implementations return Integer.MAX_VALUE
         * when there are no series.
         */
        public abstract int getMinOrder();
        /**
         * Returns an array whose slot k holds the index of the series drawn k-th; both
         * implementations fall back to 0, 1, 2, ... when the orders cannot form a permutation.
         */
        public abstract int[] getSeriesOrder();
    }

    /**
     * A container for client data sets.
     */
    public static class DataSetList {
        /**
         * The client data sets in the container.
         */
        protected ArrayList datasets;

        /**
         * The cached total number of series in all of the data sets.
         */
        private int pointCount = 0;

        /**
         * The cached flag for whether any of the data sets have 3 y-values.
         */
        private boolean errorFlag = false;

        /**
         * Creates a new container for client data sets.
         */
        public DataSetList() {
            // Raw list of DataSetBase instances; BarRanges and ScatterRanges read it directly and
            // cast its elements to the concrete subclass they expect.
            datasets = new ArrayList();
        }

        /**
         * Adds a client data set to the container.
         *
         * @param ds The client data set to add.
         */
        public void addDataset(DataSetBase ds) {
            datasets.add(ds);
            // The series count is read once, when the data set is added, and accumulated here, so
            // getPointCount is a running total rather than a rescan.
            pointCount += ds.getSeriesCount();
            // Once any added data set reports error values the flag stays true; later data sets
            // can only set it, never clear it.
            errorFlag = errorFlag || ds.hasErrorValues();
        }


        /**
         * Returns the client data set count in this container.
         *
         * @return See method description.
         */
        public int getDatasetCount() {
            return datasets.size();
        }

        /**
         * Returns the client data set at the given index in this container.
         *
         * @param i A valid data set index (non-negative, less than getDatasetCount()).
         * @return See method description.
         */
        public DataSetBase getDataset(int i) {
            // An index outside 0..getDatasetCount()-1 makes ArrayList.get throw
            // IndexOutOfBoundsException.
            return (DataSetBase) datasets.get(i);
        }

        /**
         * Returns the number of data points (series) across all of the data sets in this
         * container.
         *
         * @return See method description.
         */
        public int getPointCount() {
            return pointCount;
        }

        /**
         * Indicates whether at least one of the date sets in this container has 3
         * y-values per data point.
         *
         * @return See method description.
         */
        public boolean hasErrorValues() {
            return errorFlag;
        }

        /**
         * Indicates whether the categories of the data sets in this container are dates (their
         * first category is a date).
         *
         * @return See method description.
         */
        public boolean hasDateCategories() {
            // Only CategoryDataSet members are inspected; scatter data sets never make this true,
            // and only the first category of each set is looked at, so a set whose first category
            // is a Date returns true even if later categories are strings.
            for (Object ds : datasets) {
                if (ds instanceof CategoryDataSet) {
                    ArrayList categories = ((CategoryDataSet) ds).getCategories();
                    if (categories != null && !categories.isEmpty()
                            && (categories.get(0) instanceof Date || categories.get(0) instanceof EvsavoDateTime))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * A simple struct-like object for holding y-values while adding them to a data
     * set. The y-value, color and error values map to a single cell in a category
     * data set. This class is private.
     */
    private static class CellValue {
        /**
         * Any of the four fields may be null; DataTable keeps one of these per series and category
         * and expands null cells into all-null entries when it builds the category view.
         */
        public Double value;
        public Integer color;
        public Double errorUp;
        public Double errorDown;

        /**
         * Creates a new struct-like object for the given data.
         */
        public CellValue(Double val, Integer color, Double errUp, Double errDown) {
            this.value = val;
            this.color = color;
            this.errorUp = errUp;
            this.errorDown = errDown;
        }
    }

    /**
     * A struct-like class pairing a value with a color index.
     */
    static class ColoredValue {
        /**
         * The value is null for a cell that had no point; setValues copies one color to every
         * element of a series.
         */
        public Double value;
        public Integer color;

        /**
         * Creates a new struct-like object for the given data.
         *
         * @param val The y-value.
         * @param color An index for ChartDirector's color table associated with data
         * point's (x,y) coordinates.
         */
        public ColoredValue(Double val, Integer color) {
            this.value = val;
            this.color = color;
        }
    }

    /**
     * Scratch builder used once per CategoryDataSet: call addValue for every point, then build()
     * once, then read the getters, which return null for series values and errors before build
     * runs.
     */
    private static class DataTable {
        /**
         * One HashMap per series, from category object to CellValue, kept in the order series
         * titles were first seen; seriesIndexes maps a title to its position in this list.
         */
        private ArrayList seriesMaps;
        private HashMap seriesIndexes;
        /**
         * Distinct categories in first-seen order, later sorted if they are Dates; categoryValues,
         * seriesValues arrays and stackSums are all indexed in parallel with it.
         */
        private ArrayList categories;
        private ArrayList categoryValues;
        private ArrayList seriesValues;
        /**
         * Flattened series-major lists: all categories of series 0, then all of series 1, and so
         * on; both become null when every entry is zero.
         */
        private ArrayList errorUps;
        private ArrayList errorDowns;
        private Double[] stackSums;

        public DataTable() {
            super();
            seriesMaps = new ArrayList();
            seriesIndexes = new HashMap();
            categories = new ArrayList();
            categoryValues = new ArrayList();
        }

        public void addValue(String ser, Object cat, Double val, Integer color, Double errUp, Double errDown) {
            HashMap series;
            Integer serInd;

            // Series are keyed by title, so two input series with the same title merge into one;
            // titles "A", "B", "A" give indexes 0, 1 and then reuse 0.
            if (!seriesIndexes.containsKey(ser)) {
                serInd = seriesMaps.size();
                seriesIndexes.put(ser, serInd);
                seriesMaps.add(new HashMap());
            }
            else {
                serInd = (Integer) seriesIndexes.get(ser);
            }

            series = (HashMap) seriesMaps.get(serInd);
            // A second point for the same series and category replaces the earlier CellValue,
            // because HashMap.put overwrites the key.
            series.put(cat, new CellValue(val, color, errUp, errDown));

            // prevent duplicate x values
            boolean hasCategory = false;
            // Linear scan with equals keeps categories in first-seen order; a null category never
            // matches, since null entries are skipped, so each null category is appended again.
            for (int i = 0; i < categories.size(); ++i) {
                Object temp = categories.get(i);

                if (temp != null && temp.equals(cat)) {
                    hasCategory = true;
                    break;
                }
            }

            if (!hasCategory) categories.add(cat);
        }

        /**
         * After this runs every series map has a key for every category; if series A has x and y
         * and series B only y, B gains x mapped to null.
         */
        private void fillMissingCells() {
            HashMap series;
            Object cat;

            for (Iterator serIt = seriesMaps.iterator(); serIt.hasNext(); ) {
                series = (HashMap) serIt.next();

                for (Iterator catIt = categories.iterator(); catIt.hasNext(); ) {
                    cat = catIt.next();

                    if (!series.containsKey(cat)) series.put(cat, null);
                }
            }
        }

        /**
         * Builds the category-major view: for each category, one entry per series in series-index
         * order, so index i inside a CategoryValues always refers to series i.
         */
        private void buildCategoryValues() {
            categoryValues.clear();

            for (Iterator catIt = categories.iterator(); catIt.hasNext(); ) {
                HashMap series;
                CategoryValues catValSet;
                CellValue v;
                Object cat;

                cat = catIt.next();
                catValSet = new CategoryValues(cat);

                for (int i = 0; i < seriesMaps.size(); ++i) {
                    series = (HashMap) seriesMaps.get(i);
                    v = (CellValue)series.get(cat);

                    if (v != null) {
                        catValSet.addValue(v.value, v.color, v.errorUp, v.errorDown);
                    }
                    else {
                        // A cell with no point still takes a slot, which keeps the per-series
                        // indexes aligned across all categories.
                        catValSet.addValue(null, null, null, null);
                    }
                }

                categoryValues.add(catValSet);
            }
        }

        /**
         * The order of steps matters: missing cells must be filled before the category view is
         * built, and the view must be sorted before values and stack sums are extracted by index.
         */
        public void build() {
            fillMissingCells();
            buildCategoryValues();

            CategoryValues catValSet;
            Double[] arrErrUps;
            Double[] arrErrDowns;
            ColoredValue[] values;
            Double value, oldSum;

            // Sorting happens only when the first category is a java.util.Date (java.sql.Timestamp
            // included); other category types keep first-seen order.
            if (!categories.isEmpty() && categories.get(0) instanceof Date) {
                Collections.sort(categoryValues, new ChartDataSets.CategoryValuesComparator());

                // After categoryValues is sorted, categories is rewritten from it so both lists
                // stay aligned index by index.
                for (int i = 0; i < categories.size(); ++i) {
                    catValSet = (ChartDataSets.CategoryValues) categoryValues.get(i);
                    categories.set(i, catValSet.getCategory());
                }
            }

            seriesValues = new ArrayList();
            errorUps = new ArrayList();
            errorDowns = new ArrayList();
            // Each category's stack sum starts at 0.0 and adds every non-null value other than the
            // no-value marker in that category across all series; for values 2, null and 3 the sum
            // is 5.0.
            stackSums = new Double[categories.size()];

            for (int i = 0; i < stackSums.length; ++i) {
                stackSums[i] = 0.0;
            }

            for (int serInd = 0; serInd < seriesMaps.size(); ++serInd) {
                // Three arrays per series, each as long as the category list, so slot valInd of
                // every series refers to the same category.
                values = new ColoredValue[categories.size()];
                arrErrUps = new Double[categories.size()];
                arrErrDowns = new Double[categories.size()];

                for (int valInd = 0; valInd < categories.size(); ++valInd) {
                    catValSet = (CategoryValues) categoryValues.get(valInd);
                    // The value may be null for a missing cell, or the ChartDirector no-value
                    // marker that the constructor put in for zero points.
                    value = catValSet.getValue(serInd);

                    values[valInd] = new ColoredValue(value, catValSet.getColor(serInd));

                    // prevent null pointer exceptions
                    Double eU = catValSet.getErrorUp(serInd);
                    Double eD = catValSet.getErrorDown(serInd);

                    // Absent error values become 0 here, so the flattened error lists hold no
                    // nulls and isAllZero can unbox every element.
                    arrErrUps[valInd] = (eU == null) ? 0 : eU;
                    arrErrDowns[valInd] = (eD == null) ? 0 : eD;

                    // if null or the no-value marker encountered, bypass computing stack sum
                    if (value != null && value != Chart.NoValue) {
                        oldSum = stackSums[valInd];
                        if (oldSum != null) {
                            stackSums[valInd] = oldSum + value;
                        }
                    }
                }

                seriesValues.add(values);

                if (arrErrUps[0] != null && arrErrDowns[0] != null) {
                    // Each series appends its category-length block, giving a flat list of series
                    // count times category count entries; with 2 series and 3 categories, series 1
                    // fills entries 3 to 5.
                    for (int i = 0; i < arrErrUps.length; ++i) {
                        errorUps.add(arrErrUps[i]);
                    }

                    for (int i = 0; i < arrErrDowns.length; ++i) {
                        errorDowns.add(arrErrDowns[i]);
                    }
                }
            }

            // If every error value was zero or absent, both lists become null, which
            // CategoryDataSet.hasErrorArrays reports as false; with no series both lists are
            // empty, which also counts as all zero.
            if (isAllZero(errorUps) && isAllZero(errorDowns)) {
                errorUps = null;
                errorDowns = null;
            }
        }

        /**
         * Returns true for an empty list; elements are unboxed, which relies on build having
         * replaced null errors with 0.
         */
        private boolean isAllZero(ArrayList arr) {
            for (Object d : arr) {
                if (((Double)d) != 0.0) {
                    return false;
                }
            }

            return true;
        }

        public ArrayList getSeriesValues() {
            return seriesValues;
        }

        public ArrayList getErrorUps() {
            return errorUps;
        }

        public ArrayList getErrorDowns() {
            return errorDowns;
        }

        public ArrayList getCategories() {
            return categories;
        }

        public Double[] getStackSums() {
            return stackSums;
        }
    }

    /**
     * One category's column across all series: four parallel lists that grow together, so each
     * index refers to the same series in all four.
     */
    private static class CategoryValues {
        private Object category;
        private ArrayList values;
        private ArrayList colors;
        private ArrayList errorUps;
        private ArrayList errorDowns;

        public CategoryValues(Object cat) {
            super();
            values = new ArrayList();
            colors = new ArrayList();
            errorUps = new ArrayList();
            errorDowns = new ArrayList();
            category = cat;
        }

        public Object getCategory() {
            return category;
        }

        public void addValue(Double val, Integer color, Double errUp, Double errDown) {
            values.add(val);
            colors.add(color);
            errorUps.add(errUp);
            errorDowns.add(errDown);
        }

        public Double getValue(int i) {
            return (Double) values.get(i);
        }

        public Integer getColor(int i) {
            return (Integer) colors.get(i);
        }

        public Double getErrorUp(int i) {
            return (Double) errorUps.get(i);
        }

        public Double getErrorDown(int i) {
            return (Double) errorDowns.get(i);
        }
    }

    /**
     * Dispatches on the runtime type of the first category and casts the second to the same type,
     * so mixing types (for example a String and a Number) throws ClassCastException.
     */
    private static class CategoryValuesComparator implements Comparator {

        @Override
        public int compare(Object cvs1, Object cvs2) {
            ChartDataSets.CategoryValues c1, c2;
            Object cat1, cat2;

            if (cvs1 instanceof CategoryValues && cvs2 instanceof CategoryValues) {
                c1 = (CategoryValues) cvs1;
                c2 = (CategoryValues) cvs2;

                cat1 = c1.getCategory();
                cat2 = c2.getCategory();

                if (cat1 instanceof String) {
                    return ((String) cat1).compareTo((String) cat2);
                }
                if (cat1 instanceof Number) {
                    // Numbers are compared as doubles, so an Integer 3 and a Long 3 are equal; 2
                    // versus 5 gives -3, which becomes -1, and a NaN difference gives 0.
                    double diff = ((Number) cat1).doubleValue() - ((Number) cat2).doubleValue();

                    if (diff < 0) {
                        return -1;
                    }
                    if (diff > 0) {
                        return 1;
                    }

                    return 0;
                }
                if (cat1 instanceof Date) {
                    return ((Date) cat1).compareTo((Date) cat2);
                }
                // Reached only when the first category is not a String, Number or Date; a null
                // category gets its own message and any other type names its class.
                if (cat1 == null) {
                    throw new RuntimeException("Category cannot be null.");
                }
                throw new RuntimeException("Invalid category data type: " + cat1.getClass() + ".");
            }
            throw new ClassCastException("Cannot compare CatValSet with non CatValSet object.");
        }
    }

    /**
     * Aggregates the CategoryDataSets of a chart per y-axis side: the union of categories,
     * per-category stack sums summed across data sets, and value and stack extremes; members of
     * other types are ignored.
     */
    public static class BarRanges extends DataSetList {
        private Double minLeft, maxLeft;
        private Double minRight, maxRight;

        private ArrayList leftCategories, rightCategories;
        /**
         * Category object to summed stack value over every data set on that side; keys come from
         * the data sets' own category objects.
         */
        private HashMap leftStackSums = new HashMap();
        private HashMap rightStackSums = new HashMap();

        private Double minLeftStack, maxLeftStack;
        private Double minRightStack, maxRightStack;

        /**
         * Index 0 is the left side and 1 the right; each data set's getYAxisSide string must equal
         * one of these exactly to be counted.
         */
        private static String[] SIDES = new String[] { "left", "right" };
        /**
         * Field initializers run in declaration order, so both maps already exist here; this array
         * lets the loops pick a side's map by index.
         */
        private HashMap[] stackSumsBySide = new HashMap[] { leftStackSums, rightStackSums };
        /**
         * Stays null until buildCategories runs, which happens on the first range or stack query.
         */
        private ArrayList[] categoriesBySide;

        public BarRanges() {

        }

        /**
         * Reports on the left side only, and needs categoriesBySide, which exists only after a
         * range or stack query has run buildCategories.
         */
        public boolean hasCategories() {
            return categoriesBySide[0].size() > 0;
        }

        public ArrayList getLeftCategories() {
            // Before any range query this returns a new empty list; afterwards it returns the live
            // left-side list.
            if (categoriesBySide == null) return new ArrayList();
            return categoriesBySide[0];
        }

        /**
         * Any side string other than "left" reads the right-side value; if no data set with
         * categories is on the requested side the cached Double is null and unboxing it throws
         * NullPointerException.
         */
        public double getMaxValue(String axisSide) {
            computeRanges();

            if ("left".equals(axisSide)) {
                return maxLeft;
            }
            
            return maxRight;
        }

        public double getMinValue(String axisSide) {
            computeRanges();

            if ("left".equals(axisSide)) {
                return minLeft;
            }

            return minRight;
        }

        /**
         * Runs once: for each side, merges the categories of every CategoryDataSet on it, adding
         * that set's stack sum to a category already present or seeding a new one; left sets with
         * Jan 5, Feb 3 and Feb 4, Mar 1 give Jan, Feb, Mar with sums 5, 7, 1.
         */
        private void buildCategories() {
            if (leftCategories == null) {
                leftCategories = new ArrayList();
                rightCategories = new ArrayList();
                categoriesBySide = new ArrayList[] { leftCategories, rightCategories };

                for (int sidei = 0; sidei < SIDES.length; ++sidei) {
                    for (int dsi = 0; dsi < datasets.size(); ++dsi) {
                        if (datasets.get(dsi) instanceof CategoryDataSet) {
                            ChartDataSets.CategoryDataSet dataset = (CategoryDataSet) datasets.get(dsi);

                            if (SIDES[sidei].equals(dataset.getYAxisSide())) {
                                ArrayList newCategories = dataset.getCategories();

                                for (Iterator newCatIt = newCategories.iterator(); newCatIt.hasNext(); ) {
                                    Object newCat = newCatIt.next();
                                    boolean containsX = false;

                                    // Equality search over the side's list, mirroring DataTable,
                                    // so each category appears at most once per side.
                                    for (int catInd = 0; catInd < categoriesBySide[sidei].size(); ++catInd) {
                                        Object temp = categoriesBySide[sidei].get(catInd);

                                        if (temp != null && temp.equals(newCat)) {
                                            containsX = true;

                                            // A Timestamp category already on this side with no
                                            // stack sum under that key is looked up again as a
                                            // EvsavoDateTime.
                                            if (stackSumsBySide[sidei].get(newCat) == null && newCat instanceof Timestamp) {
                                                DebugException2.breakIfDebug();

                                                // From here on the replacement EvsavoDateTime is the
                                                // key used to read the side's sum, to read this data
                                                // set's sum and to store the new total.
                                                newCat = new EvsavoDateTime((java.sql.Timestamp) newCat);
                                            }

                                            // Both lookups are unboxed, so the key must have a
                                            // non-null entry in the side's map and in this data
                                            // set's stack sums.
                                            double oldSum = (Double) stackSumsBySide[sidei].get(newCat);
                                            double addStackVal = (Double) dataset.getStackSums().get(newCat);

                                            stackSumsBySide[sidei].put(newCat, addStackVal + oldSum);
                                            // Stops at the first match; because categories are
                                            // added only when no match exists, there can be no
                                            // second one.
                                            break;
                                        }
                                    }

                                    if (!containsX) {
                                        categoriesBySide[sidei].add(newCat);
                                        // A category seen for the first time on this side starts
                                        // with this data set's own stack sum.
                                        stackSumsBySide[sidei].put(newCat, dataset.getStackSums().get(newCat));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds the merged categories first, because the stack extremes below iterate them; the
         * results are cached while minLeft is non-null, so when no left data set has categories
         * the scan repeats on every query.
         */
        private void computeRanges() {
            buildCategories();

            if (minLeft == null) {
                Double[] minValSide = new Double[2];
                Double[] maxValSide = new Double[2];

                for (int sidei = 0; sidei < SIDES.length; ++sidei) {
                    for (int dsi = 0; dsi < datasets.size(); ++dsi) {
                        if (datasets.get(dsi) instanceof CategoryDataSet) {
                            ChartDataSets.CategoryDataSet ds = (CategoryDataSet) datasets.get(dsi);

                            // Data sets with no categories are skipped, so their 0.0 default
                            // minimum and maximum cannot pull the range toward zero.
                            if (SIDES[sidei].equals(ds.getYAxisSide()) && ds.getCategories().size() > 0) {
                                // Each set's extremes already include its error bars; left sets
                                // with minimums -2 and 1 and maximums 10 and 4 give minLeft -2 and
                                // maxLeft 10.
                                if (minValSide[sidei] == null || ds.getMinValue() < minValSide[sidei]) {
                                    minValSide[sidei] = ds.getMinValue();
                                }

                                if (maxValSide[sidei] == null || ds.getMaxValue() > maxValSide[sidei]) {
                                    maxValSide[sidei] = ds.getMaxValue();
                                }
                            }
                        }
                    }
                }

                minLeft = minValSide[0];
                minRight = minValSide[1];
                maxLeft = maxValSide[0];
                maxRight = maxValSide[1];

                Double[] minValStackSide = new Double[2];
                Double[] maxValStackSide = new Double[2];

                // Stack extremes come from the merged per-category sums; sums 5, 7 and 1 give a
                // minimum of 1 and a maximum of 7.
                for (int sidei = 0; sidei < SIDES.length; ++sidei) {
                    for (Iterator catIt = categoriesBySide[sidei].iterator(); catIt.hasNext(); ) {
                        double catStackSum = (Double) stackSumsBySide[sidei].get(catIt.next());

                        if (minValStackSide[sidei] == null || catStackSum < minValStackSide[sidei]) {
                            minValStackSide[sidei] = catStackSum;
                        }

                        if (maxValStackSide[sidei] == null || catStackSum > maxValStackSide[sidei]) {
                            maxValStackSide[sidei] = catStackSum;
                        }
                    }
                }

                minLeftStack = minValStackSide[0];
                minRightStack = minValStackSide[1];
                maxLeftStack = maxValStackSide[0];
                maxRightStack = maxValStackSide[1];
            }
        }

        /**
         * Same side rule as getMinValue: "left" reads the left value and anything else reads the
         * right one, unboxing the cached Double.
         */
        public double getMinStack(String axisSide) {
            computeRanges();

            if ("left".equals(axisSide)) {
                return minLeftStack;
            }
            
            return minRightStack;
        }

        public double getMaxStack(String axisSide) {
            computeRanges();

            if ("left".equals(axisSide)) {
                return maxLeftStack;
            }

            return maxRightStack;
        }
    }

    /**
     * Built in one constructor pass from an IGraphDataSet; the styling lists get one entry per
     * input series, while the value arrays get one per distinct series title as DataTable merges
     * them.
     */
    public static class CategoryDataSet extends DataSetBase {
        /**
         * Extremes of y minus down-error and y plus up-error over every counted point; both stay
         * null until a point is counted, and their getters then report 0.0.
         */
        private Double minValue;
        private Double maxValue;
        /**
         * Set only when the metadata has exactly three entries; while it is null no plot points
         * are read and getColumnCount reports 2.
         */
        private Integer columnCount;
        private ArrayList categories;
        /**
         * Category object to that category's stack sum; lookups need a category object equal to
         * the one stored here.
         */
        private HashMap stackSums = new HashMap();
        private ArrayList values;
        private ArrayList errorUps;
        private ArrayList errorDowns;
        private String yAxisSide;
        private String xAxisSide;
        private ArrayList seriesTitles = new ArrayList();
        private ArrayList<Integer> seriesOrders = new ArrayList<Integer>();
        private ArrayList fillColors = new ArrayList();
        private ArrayList borderColors = new ArrayList();
        private ArrayList dashes = new ArrayList();
        private ArrayList lineWeights = new ArrayList();

        public CategoryDataSet(IGraphDataSet graphDataSet) {
            super();

            final int METAX = 1, X = 0, Y = 1;
            int ptInd;
            DataTable dataHelper = new DataTable();

            yAxisSide = graphDataSet.getGraphYAxSide();
            xAxisSide = graphDataSet.getGraphXAxSide();
            ColumnMetaData[] columnMetaData = graphDataSet.getColumnMetaData();
            // Only a three-entry metadata array supplies a column entry, and the type of its
            // middle entry becomes columnCount.
            ColumnMetaData xColMeta = (columnMetaData.length == 3) ? columnMetaData[1] : null;
            if (xColMeta != null) {
                columnCount = xColMeta.getType();
            }
            for (Iterator serIt = graphDataSet.getSeries().iterator(); serIt.hasNext(); ) {
                IChartSeries chartSeries = (IChartSeries) serIt.next();
                IChartPlotPoint plotPoint;
                IChartPlotPoint[] plotPointArray;
                Double yVal;
                String serTitle;
                Integer serFillColor;
                Integer serBorderColor;

                serTitle = chartSeries.getTitle();
                seriesTitles.add(serTitle);
                seriesOrders.add(chartSeries.getOrder());
                // Colors are hexadecimal strings, so "FF0000" parses to 16711680; a string that is
                // not valid hex makes Integer.parseInt throw NumberFormatException.
                serFillColor = (chartSeries.getFillColor() != null) ? Integer.parseInt(chartSeries.getFillColor(), 16) : null;
                fillColors.add(serFillColor);
                serBorderColor = (chartSeries.getBorderColor() != null) ? Integer.parseInt(chartSeries.getBorderColor(), 16) : null;
                borderColors.add(serBorderColor);
                dashes.add(chartSeries.getDash());
                // Three cases: an explicit weight is converted from EMU to twips, no weight with
                // the line on is stored as null, and no weight with the line off is stored as 0.
                if (chartSeries.getLineWeight() != null) {
                    int serLnWtEmu = Integer.parseInt(chartSeries.getLineWeight());
                    lineWeights.add((UnitConverter.emuToTwips(serLnWtEmu)));
                } else if (chartSeries.isLineOn()) {
                    lineWeights.add(null);
                } else {
                    lineWeights.add(0);
                }
                plotPointArray = chartSeries.getPlotPoints();
                // With columnCount null the loop never runs, but the series title and styling
                // above are still recorded.
                for (ptInd = 0; columnCount != null && ptInd < plotPointArray.length; ++ptInd) {
                    plotPoint = plotPointArray[ptInd];
                    yVal = null;
                    try {
                        // allow for possible empty/null Y value
                        if (plotPoint.getObject(Y) != null) {
                            yVal = plotPoint.getDouble(Y);
                        }
                    }
                    catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-double y-value.", ex);
                    }

                    // In a 100-stacked column chart, a y of exactly zero is replaced with 1.7E308,
                    // the same marker getSeriesValues uses for a missing value, so the point is
                    // treated as absent. The marker is kept out of minValue/maxValue below.
                    if ((yVal != null) && (Double.compare(yVal, 0) == 0) &&
                            ("column:100-stacked".equals(graphDataSet.getGraphFullType())))
                    {
                        if (log.isDebugEnabled()) {
                            log.debug("NoValue for zero Y in chart of type: " + graphDataSet.getGraphFullType());
                        }
                        yVal = Chart.NoValue;
                    }

                    // The x object itself becomes the category key, and the point's color and
                    // error values travel with the cell unchanged.
                    dataHelper.addValue(serTitle, plotPoint.getObject(X), yVal, plotPoint.getColor(), plotPoint.getErrUp(), plotPoint.getErrDown());

                    // A point with y 10, down-error 2 and up-error 3 contributes 8 to the minimum
                    // and 13 to the maximum; absent errors count as 0.
                    if (yVal != null && yVal != Chart.NoValue) {
                        double errLow = yVal - (plotPoint.getErrDown() == null ? 0.0 : plotPoint.getErrDown());
                        double errHigh = yVal + (plotPoint.getErrUp() == null ? 0.0 : plotPoint.getErrUp());

                        if (minValue == null || errLow < minValue) {
                            minValue = errLow;
                        }

                        if (maxValue == null || errHigh > maxValue) {
                            maxValue = errHigh;
                        }
                    }
                }
            }
            // Must run after every series has been added, because it fills gaps and sorts over the
            // complete category list.
            dataHelper.build();

            categories = dataHelper.getCategories();
            values = dataHelper.getSeriesValues();
            errorUps = dataHelper.getErrorUps();
            errorDowns = dataHelper.getErrorDowns();

            Double[] stackSums = dataHelper.getStackSums();

            // The stack-sum array is index-aligned with the category list, so each sum is stored
            // under its category object for BarRanges to merge.
            for (int i = 0; i < categories.size(); ++i) {
                this.stackSums.put(categories.get(i), stackSums[i]);
            }
        }

        public String getYAxisSide() {
            return yAxisSide;
        }

        @Override
        public int getSeriesCount() {
            // Titles hold one entry per input series but values hold one per distinct title, so
            // when two series share a title the two sizes differ and the count reported is 0.
            return (seriesTitles.size() == values.size()) ? seriesTitles.size() : 0;
        }

        public String getXAxisSide() {
            return xAxisSide;
        }

        /**
         * Replaces one series' values, giving every new element the color of the old first
         * element; the old array must be non-empty, and minValue and maxValue must already be set,
         * because Math.max and Math.min unbox them.
         */
        public void setValues(double[] newVals, int index) {
            ColoredValue[] oldVals = (ColoredValue[]) values.get(index);
            Integer color = oldVals[0].color;
            ColoredValue[] newColorVals = new ColoredValue[newVals.length];

            for (int i = 0; i < newVals.length; ++i) {
                newColorVals[i] = new ColoredValue(newVals[i], color);

                // ignore non-valid values
                if (newVals[i] != Chart.NoValue) {
                    maxValue = Math.max(newVals[i], maxValue);
                    minValue = Math.min(newVals[i], minValue);
                }
            }

            values.set(index, newColorVals);
        }

        @Override
        public String getSeriesTitle(int i) {
            // An empty title list returns null for any index; otherwise an out-of-range index
            // throws IndexOutOfBoundsException.
            if (seriesTitles.size() < 1) {
                return null;
            }
            return (String) seriesTitles.get(i);
        }

        public double getMinValue() {
            return (minValue == null) ? 0.0 : minValue;
        }

        public double getMaxValue() {
            return (maxValue == null) ? 0.0 : maxValue;
        }

        /**
         * Defaults to 2 when the metadata did not have exactly three entries.
         */
        public int getColumnCount() {
            return columnCount == null ? 2 : columnCount.intValue();
        }

        @Override
        public boolean hasErrorValues() {
            // True only when the metadata column type is 3.
            return (getColumnCount() == 3);
        }

        public ArrayList getCategories() {
            return categories;
        }

        public HashMap getStackSums() {
            return stackSums;
        }

        public ArrayList getValues() {
            return values;
        }

        /**
         * Copies the series' values out of the ColoredValue array; nulls for missing cells are
         * handed to ChartConstants.fillNulls with Chart.NoValue before unboxing to double[].
         */
        public double[] getSeriesValues(int serInd) {
            ColoredValue[] valsWC = (ColoredValue[]) values.get(serInd);
            Double[] vals = new Double[valsWC.length];

            for (int i = 0; i < valsWC.length; ++i) {
                vals[i] = valsWC[i].value;
            }

            ChartConstants.fillNulls(Chart.NoValue, vals);

            return ChartConstants.unboxAll(vals);
        }

        /**
         * Returns the cumulative sum of series 0..serInd at each category. The length comes from
         * series 0, and a null value in any summed series makes that category a missing value.
         */
        public double[] getStackedSeriesValues(int serInd) {
            ColoredValue[] valsWC = (ColoredValue[]) values.get(0);
            Double[] vals = new Double[valsWC.length];
	        Arrays.fill(vals, 0.0);

	        // Series 0 [1, 2] and series 1 [3, null] with serInd 1 give [4, null], and the null
	        // then goes through the same no-value fill as getSeriesValues.
	        for (int i = 0; i < serInd + 1; ++i) {
		        valsWC = (ColoredValue[]) values.get(i);

		        for (int j = 0; j < valsWC.length; ++j) {
			        if (vals[j] != null && valsWC[j].value != null) {
				        vals[j] += valsWC[j].value;
			        } else {
				        vals[j] = null;
			        }
		        }
	        }

            ChartConstants.fillNulls(Chart.NoValue, vals);

            return ChartConstants.unboxAll(vals);
        }

		public ArrayList getSeriesTitles() {
			return seriesTitles;
		}

		/**
		 * Orders are indexed by input series; an index out of range throws
		 * IndexOutOfBoundsException.
		 */
		public int getSeriesOrderAt(int index) {
			return seriesOrders.get(index);
		}

		@Override
		public int getMinOrder() {
			// Integer.MAX_VALUE is returned when there are no series.
			int order = Integer.MAX_VALUE;
			for (Integer _order : seriesOrders) {
				order = Math.min(order, _order);
			}
			return order;
		}

        /**
         * Slot k is the order minus the smallest order, and the series index is written there;
         * orders 2, 0, 1 give [1, 2, 0], while duplicates such as 0, 0 or an order too large, such
         * as 0, 5 for two series, give [0, 1].
         */
        @Override
        public int[] getSeriesOrder() {
            int[] order = new int[seriesOrders.size()];
            boolean[] isSet = new boolean[seriesOrders.size()];
            boolean badValue = false;
            int minOrder = getMinOrder();
            DebugException2.breakIf(minOrder != 0);

            for (int index = 0; index < seriesOrders.size(); ++index) {
                // orders with gaps fall back to the default order
                if (seriesOrders.get(index) - minOrder >= seriesOrders.size()) {
                    badValue = true;
                    continue;
                }
                // The slot is written before the duplicate check; if a problem is found, the
                // fallback below overwrites the whole array anyway.
                order[seriesOrders.get(index) - minOrder] = index;
                if (isSet[seriesOrders.get(index) - minOrder])
                    badValue = true;
                else
                    isSet[seriesOrders.get(index) - minOrder] = true;

                if (index < 0 || index >= seriesOrders.size())
                    badValue = true;
            }
            if (!badValue) {
                // Every slot must have been filled by some series for the computed order to be
                // kept.
                for (boolean item : isSet) {
                    if (!item) {
                        badValue = true;
                        break;
                    }
                }
            }
            if (badValue) {
                for (int index = 0; index < seriesOrders.size(); ++index) {
                    order[index] = index;
                }
            }

            return order;
        }

		public ArrayList getFillColors() {
			return fillColors;
		}

        public ArrayList getBorderColors() {
            return borderColors;
        }

        public ArrayList getDashes() {
            return dashes;
        }

        public ArrayList getLineWeights() {
            return lineWeights;
        }

		/**
		 * False when build found every error value zero or absent and set both lists to null.
		 */
		public boolean hasErrorArrays() {
			return errorUps != null && errorDowns != null;
		}

		/**
		 * Returns the flat series-major list as an array; it needs hasErrorArrays to be true,
		 * since the list may be null.
		 */
		public Double[] getErrorUpArray() {
			return (Double[]) errorUps.toArray(new Double[errorUps.size()]);
		}

        /**
         * With 3 categories, series 1 returns entries 3, 4 and 5 of the flat list; the list must
         * be non-null.
         */
        public Double[] getErrorUps(int dataset) {
			Double[] ret =  new Double[categories.size()];
			for (int i = 0; i < ret.length; i++)
			{
				// Reads index categories*dataset + i, matching the series-major layout of
				// errorUps with `dataset` as the series index and i as the category index.
				ret[i] = (Double) errorUps.get(ret.length * dataset + i);
			}
            return ret;
        }

        public Double[] getErrorDownArray() {
            return (Double[]) errorDowns.toArray(new Double[errorDowns.size()]);
        }

		/**
		 * Reads the flat down-error list with the same series-major indexing as getErrorUps.
		 */
		public Double[] getErrorDowns(int dataset) {
			Double[] ret =  new Double[categories.size()];
			for (int i = 0; i < ret.length; i++)
			{
				ret[i] = (Double) errorDowns.get(ret.length * dataset + i);
			}
            return ret;
        }
    }

    /**
     * Keeps one x array and one y array per input series, aligned by point index, plus an optional
     * bubble-size array, styling lists and the extremes over accepted points.
     */
    public static class ScatterDataSet extends DataSetBase {
        /**
         * True when the metadata has three or four entries; when false no points are read, so
         * every coordinate stays 0.0 and the extremes stay null.
         */
        private boolean hasValidColumns = false;
        private Double minX = null;
        private Double maxX = null;
        private Double minY = null;
        private Double maxY = null;
        private ArrayList xValues = new ArrayList();
        private ArrayList yValues = new ArrayList();
        private String yAxisSide;
        /**
         * Non-null only when the data has four columns; it then receives one double[] per series,
         * parallel to xValues.
         */
        private ArrayList bubbleSizes = null;
        private ArrayList seriesTitles = new ArrayList();
        private ArrayList<Integer> seriesOrders = new ArrayList<Integer>();
        private ArrayList lineOn = new ArrayList();
        private ArrayList lineWeights = new ArrayList();
        private ArrayList<Boolean> smoothFlags = new ArrayList<Boolean>();
        private ArrayList fillColors = new ArrayList();
        private ArrayList borderColors = new ArrayList();

        public ScatterDataSet(IGraphDataSet graphDataSet) {
            super();

            int ptInd;
            IChartPlotPoint plotPoint;
            IChartPlotPoint[] plotPointArray;
            double[] xVals;
            double[] yVals;
            double[] bubbleSizes;
            Integer serColor;
            Integer serBorderColor;

            yAxisSide = graphDataSet.getGraphYAxSide();
            ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();

            hasValidColumns = (metaData.length == 3 || metaData.length == 4);

            // The bubble list is created only for four-column data, and its presence decides
            // whether the third value of each point is read.
            if (this.bubbleSizes == null && graphDataSet.getNumColumns() == 4) {
                this.bubbleSizes = new ArrayList();
            }

            for (Iterator serIt = graphDataSet.getSeries().iterator(); serIt.hasNext();) {
                IChartSeries chartSeries = (IChartSeries) serIt.next();
                seriesTitles.add(chartSeries.getTitle());
                seriesOrders.add(chartSeries.getOrder());
                serColor = (chartSeries.getFillColor() != null) ? Integer.parseInt(chartSeries.getFillColor(), 16) : null;
                fillColors.add(serColor);
                lineOn.add(chartSeries.isLineOn());
                serBorderColor = (chartSeries.getBorderColor() != null) ? Integer.parseInt(chartSeries.getBorderColor(), 16) : null;
                borderColors.add(serBorderColor);
                // Unlike CategoryDataSet, a series without an explicit weight always stores null
                // here, whether or not its line is on.
                if (chartSeries.getLineWeight() != null) {
                    int serLnWtEmu = Integer.parseInt(chartSeries.getLineWeight());
                    lineWeights.add((UnitConverter.emuToTwips(serLnWtEmu)));
                } else {
                    lineWeights.add(null);
                }
                // The string "1" gives true, any other non-null string false, and no value null.
                if (chartSeries.getSmoothProp() != null) {
                    smoothFlags.add("1".equals(chartSeries.getSmoothProp()));
                } else {
                    smoothFlags.add(null);
                }
                plotPointArray = chartSeries.getPlotPoints();
                // The arrays are sized by all points, including skipped ones, which keep 0.0;
                // points (1,2), (null,3), (4,5) give x [1, 0, 4] and y [2, 0, 5], and the extremes
                // ignore the middle point.
                xVals = new double[plotPointArray.length];
                yVals = new double[plotPointArray.length];

                // This local array shadows the field; it is reset for each series and allocated
                // only when the field list exists.
                bubbleSizes = null;

                if (this.bubbleSizes != null) {
                    bubbleSizes = new double[plotPointArray.length];
                }

                // Limits the null-coordinate warning to one per series.
                boolean isWarnedOnce = false;

                for (ptInd = 0; hasValidColumns && ptInd < plotPointArray.length; ++ptInd) {
                    final int X = 0, Y = 1, Z = 2;    // offset into series array for data types
                    plotPoint = plotPointArray[ptInd];

                    if (plotPoint.getObject(X) == null || plotPoint.getObject(Y) == null) {
                        if (!isWarnedOnce) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("Encountered null coordinate value in a scatter chart data set. ");
                            buf.append("Full type: " + graphDataSet.getGraphFullType() + ". Axis side: " + graphDataSet.getGraphYAxSide());
                            log.warn(buf.toString());
                            isWarnedOnce = true;
                        }
                        continue;
                    }
                    
                    try {
                        xVals[ptInd] = plotPoint.getDouble(X);
                        yVals[ptInd] = plotPoint.getDouble(Y);

                        if (bubbleSizes != null) {
                            // The third point value is the bubble size, stored at the same index
                            // as its x and y.
                            bubbleSizes[ptInd] = plotPoint.getDouble(Z);
                        }
                    } catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-double scatter value.", ex);
                    }

                    // Only points that passed the null check reach this, so skipped points never
                    // affect the extremes.
                    if (minX == null || xVals[ptInd] < minX) {
                        minX = xVals[ptInd];
                    }

                    if (maxX == null || xVals[ptInd] > maxX) {
                        maxX = xVals[ptInd];
                    }

                    if (minY == null || yVals[ptInd] < minY) {
                        minY = yVals[ptInd];
                    }

                    if (maxY == null || yVals[ptInd] > maxY) {
                        maxY = yVals[ptInd];
                    }
                }

                xValues.add(xVals);
                yValues.add(yVals);

                // Appended in step with xValues and yValues, so the bubble array at index i
                // belongs to series i.
                if (this.bubbleSizes != null) {
                    this.bubbleSizes.add(bubbleSizes);
                }
            }
        }

        public boolean isValid() {
            return hasValidColumns;
        }

        @Override
        public int getSeriesCount() {
            return seriesTitles.size();
        }

        public String getYAxisSide() {
            return yAxisSide;
        }

        @Override
        public String getSeriesTitle(int i) {
            if (seriesTitles.size() < 1) {
                return null;
            }
            return (String) seriesTitles.get(i);
        }

        public ArrayList getXValues() {
            return xValues;
        }

        public ArrayList getYValues() {
            return yValues;
        }

        public ArrayList getBubbleSizes() {
            return bubbleSizes;
        }

        public ArrayList getSeriesTitles() {
            return seriesTitles;
        }

        public int getSeriesOrderAt(int index) {
            return seriesOrders.get(index);
        }

        @Override
        public int getMinOrder() {
            int order = Integer.MAX_VALUE;
            for (Integer _order : seriesOrders) {
                order = Math.min(order, _order);
            }
            return order;
        }

        /**
         * Slots are the order minus the smallest order; orders 3, 1, 2 give [1, 2, 0], and any
         * duplicate or too-large slot returns the identity order at once.
         */
        @Override
        public int[] getSeriesOrder() {
            DebugException2.breakIfDebug();

            int[] order = new int[seriesOrders.size()];
            int minOrder = getMinOrder();
            DebugException2.breakIf(minOrder != 0);

            // Orders with gaps or duplicates fall back to the default order.
            boolean[] isSet = new boolean[seriesOrders.size()];
            for (int index = 0; index < seriesOrders.size(); ++index) {
                int slot = seriesOrders.get(index) - minOrder;
                // With n series, n slots and no duplicate or too-large slot, every slot ends up
                // filled, so no separate gap check is needed.
                if (slot >= seriesOrders.size() || isSet[slot]) {
                    for (int i = 0; i < order.length; ++i) {
                        order[i] = i;
                    }
                    return order;
                }
                order[slot] = index;
                isSet[slot] = true;
            }
            return order;
        }

        public ArrayList getLineOn() {
            return lineOn;
        }

        public ArrayList getLineWeights() {
            return lineWeights;
        }

        public ArrayList<Boolean> getSmoothFlags() {
            return smoothFlags;
        }

        public ArrayList getFillColors() {
            return fillColors;
        }

        public ArrayList getBorderColors() {
            return borderColors;
        }

        @Override
        public boolean hasErrorValues() {
            return false;
        }

        /**
         * The four getters unbox the cached extremes, so they need at least one accepted point;
         * otherwise the null value throws NullPointerException.
         */
        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }
    }

    /**
     * A wrapper for client data sets providing access to axis range information.
     */
    public static class ScatterRanges extends DataSetList {
        /**
         * Cached extremes over all valid scatter data sets; they stay null until computeRanges
         * finds a data set that supplies them.
         */
        private Double minX;
        private Double maxX;
        private Double minYLeft, minYRight;
        private Double maxYLeft, maxYRight;

        /**
         * Creates a new, empty wrapper for client data sets.
         */
        public ScatterRanges() {
        }

        /**
         * Returns the minimum x-value across all of the client data sets in this
         * container.
         *
         * @return See method description.
         */
        public double getMinX() {
            // Each getter triggers the scan first, so a query works without any separate setup
            // call.
            computeRanges();
            return minX;
        }

        /**
         * Returns the maximum x-value across all of the client data sets in this
         * container.
         *
         * @return See method description.
         */
        public double getMaxX() {
            computeRanges();
            return maxX;
        }

        /**
         * Returns the minimum y-value across all of the ChartDirector data sets 
         * associated with the given y-axis side.
         * @param axisSide A y-axis side identifier (e.g. "left" or "right").
         * @return See method description.
         */
        public double getMinY(String axisSide) {
            // "left" reads the left value and any other string reads the right one; a side with no
            // data leaves its Double null, and unboxing it throws NullPointerException.
            computeRanges();

            if ("left".equals(axisSide)) {
                return minYLeft;
            }

            return minYRight;
        }

        /**
         * Returns the maximum y-value across all of the ChartDirector data sets
         * associated with the given y-axis side.
         * @param axisSide A y-axis side identifier (e.g. "left" or "right").
         * @return See method description.
         */
        public double getMaxY(String axisSide) {
            computeRanges();

            if ("left".equals(axisSide)) {
                return maxYLeft;
            }

            return maxYRight;
        }

        // scans through client data sets to determine data ranges
        private void computeRanges() {
            // The three pair checks are joined with AND, so the exception is thrown only when the
            // x pair, the left pair and the right pair each have exactly one of min and max set.
            boolean isOnlyOneNull = (minYLeft == null || maxYLeft == null) && (minYLeft != null || maxYLeft != null);
            isOnlyOneNull = isOnlyOneNull && (minYRight == null || maxYRight == null) && (minYRight != null || maxYRight != null);
            isOnlyOneNull = isOnlyOneNull && (minX == null || maxX == null) && (minX != null || maxX != null);

            if (isOnlyOneNull) {
                throw new RuntimeException("Internal error: only one of max or min was set.");
            }

            String[] sides = new String[] { "left", "right" };

            // The scan is skipped once minYLeft is set; when no data set is on the left it runs
            // again on each query, comparing against the values already cached.
            if (minYLeft == null) {
                for (int i = 0; i < datasets.size(); ++i) {
                    // Every element is cast to ScatterDataSet, so the container must hold only
                    // scatter data sets, or ClassCastException is thrown.
                    ChartDataSets.ScatterDataSet ds = (ScatterDataSet) datasets.get(i);

                    // Data sets without three or four metadata columns are skipped, so their null
                    // extremes are never unboxed here.
                    if (ds.hasValidColumns) {
                        if (minX == null || ds.getMinX() < minX) {
                            minX = ds.getMinX();
                        }

                        if (maxX == null || ds.getMaxX() > maxX) {
                            maxX = ds.getMaxX();
                        }

                        // Any side other than "left", null included, is counted toward the
                        // right-hand y range.
                        if ("left".equals(ds.getYAxisSide())) {
                            if (minYLeft == null || ds.getMinY() < minYLeft) {
                                minYLeft = ds.getMinY();
                            }

                            if (maxYLeft == null || ds.getMaxY() > maxYLeft) {
                                maxYLeft = ds.getMaxY();
                            }
                        }
                        else {
                            if (minYRight == null || ds.getMinY() < minYRight) {
                                minYRight = ds.getMinY();
                            }

                            if (maxYRight == null || ds.getMaxY() > maxYRight) {
                                maxYRight = ds.getMaxY();
                            }
                        }
                    }
                }
            }
        }
    }
}
