/*
 * Writes the rows at the chosen indices to annotation.txt in the output folder as grouped text.
 * The file opens with a two-line header: a Reference= line of the header column names, then a line
 * of the export column names. Each row's own Reference= line is built from its header-column
 * values, and consecutive rows with the same line share one group. A group is written as that line
 * followed by one body line per row. Every cell passes through sanitizeCol, so the separator never
 * appears inside a value.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.JoinedExportColumns;
import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This runnable export a CSV to a text file with a layout suitable for annotation files
 *
 */
public class CsvExportAnnotationRunnable implements IRunnableWithProgress {

    private final String TITLE = "Export annotation";
    private CSVEditor csvEditor;
    private String[] headerNames;
    private String[] exportNames;
    private String separator;
    private String outputFolder;
    private List<JoinedExportColumns> listJoinedColumns;
    private List<Integer> listRowIndices;
    /**
     * Prefix of the file's first line and of every group line.
     */
    private final String REFERENCE_TAG = "Reference=";

    public CsvExportAnnotationRunnable(CSVEditor editor,
                                       String[] headerNames, String[] exportNames,
                                       String separator, String outputFolderPath,
                                       List<JoinedExportColumns> listJoinedColumns,
                                       List<Integer> listRowIndices) {

        this.csvEditor = editor;
        this.headerNames = headerNames;
        this.exportNames = exportNames;
        this.separator = separator;
        this.outputFolder = outputFolderPath;
        this.listJoinedColumns = listJoinedColumns;
        this.listRowIndices = listRowIndices;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            this.exportAnnotation(monitor);
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Export CSV to file with annotation layout
     *
     * @param monitor
     * @throws InterruptedException
     * @throws IOException
     */
    public void exportAnnotation(IProgressMonitor monitor) throws InterruptedException, IOException {
        // FileWriter truncates any existing annotation.txt and encodes with the platform default
        // charset.
        File outputFile = new File(outputFolder + File.separator + "annotation.txt");
        BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
        try {
            // One unit of work per exported row.
            monitor.beginTask(TITLE, listRowIndices.size());

            List<List<String>> model = (List<List<String>>) csvEditor.getModel();

            // lastHeader and currentChildren carry the open group between iterations; a group is
            // only written when a row with a different header line arrives, or after the loop.
            String lastHeader = null;
            String currentHeader;
            List<String> currentChildren = new ArrayList<String>();
            String body;

            // append header
            writer.append(buildHeader());
            writer.append("\r\n");
            writer.append("\r\n");

            for (int rowIndex : listRowIndices) {
                List<String> row = model.get(rowIndex);

                currentHeader = this.buildHeader(row);
                body = this.buildBody(row);

                if (lastHeader != null) {
                    // Grouping compares only with the previous row, so equal header lines
                    // separated by another row start separate groups; e.g. row headers A, A, B, A
                    // give groups A with 2 rows, B with 1 and A with 1.
                    if (!currentHeader.equals(lastHeader)) {
                        // append header
                        writer.append(lastHeader);
                        writer.append("\r\n");
                        // append children
                        for (String c : currentChildren) {
                            writer.append(c);
                            writer.append("\r\n");
                        }
                        writer.append("\r\n");
                        currentChildren = new ArrayList<String>();
                    }
                }
                // Added once the last group is written, so the row starts the group of its header
                currentChildren.add(body);
                lastHeader = currentHeader;
                monitor.worked(1);
            }

            // Writes the still-open last group, which the loop itself never flushes.
            writer.append(lastHeader);
            writer.append("\r\n");
            for (String c : currentChildren) {
                writer.append(c);
                writer.append("\r\n");
            }
        } finally {
            writer.close();
            monitor.done();
        }
    }

    /**
     * Build a single body row
     *
     * @param row
     * @return
     */
    private String buildBody(List<String> row) {
        String value;
        List<String> child = new ArrayList<String>();
        JoinedExportColumns jec;
        // Each export name yields one cell. A joined column concatenates the cells named by
        // getName1 and getName2 around its own separator, e.g. "chr1", ":" and "100" give
        // "chr1:100", sanitized as a whole; any other name reads the column of that name.
        for (String e : exportNames) {
            jec = getJoined(listJoinedColumns, e);
            if (jec != null) {
                child.add(sanitizeCol(row.get(this.csvEditor.getColumnIndexForName(jec.getName1())) + jec.getSeparator()
                        + row.get(this.csvEditor.getColumnIndexForName(jec.getName2()))));
            } else {
                value = row.get(this.csvEditor.getColumnIndexForName(e));
                child.add(sanitizeCol(value));
            }
        }

        return StringUtils.join(child, this.separator);
    }

    /**
     * Build final header text based in column names
     *
     * @return
     */
    private String buildHeader() {
        StringBuilder builder = new StringBuilder();

        // FIRST LINE
        List<String> listHeaderNames = new ArrayList<String>();
        // Here empty header names are kept as empty cells, while the per-row buildHeader skips
        // them.
        for (String h : headerNames) {
            listHeaderNames.add(sanitizeCol(h));
        }

        builder.append(REFERENCE_TAG + StringUtils.join(listHeaderNames, this.separator));
        builder.append("\r\n");

        // SECOND LINE
        List<String> listData = new ArrayList<String>();
        JoinedExportColumns jec;
        for (String e : this.exportNames) {
            jec = getJoined(listJoinedColumns, e);
            if (jec != null) {
                listData.add(sanitizeCol(jec.getJoinName()));
            } else {
                listData.add(sanitizeCol(e));
            }
        }

        builder.append(StringUtils.join(listData, this.separator));

        return builder.toString();
    }

    /**
     * Build a single header row based in cell values
     *
     * @param row
     * @return
     */
    private String buildHeader(List<String> row) {
        List<String> listHeaderNames = new ArrayList<String>();
        String value;

        listHeaderNames = new ArrayList<String>();
        for (String h : headerNames) {
            // Empty header names are skipped, so they take no cell in a group line.
            if (!h.isEmpty()) {
                value = row.get(this.csvEditor.getColumnIndexForName(h));
                listHeaderNames.add(sanitizeCol(value));
            }
        }

        return REFERENCE_TAG + StringUtils.join(listHeaderNames, this.separator);
    }

    /**
     * Get joined export column with joined name equals to name param
     *
     * @param listJoined
     * @param name
     * @return
     */
    private JoinedExportColumns getJoined(List<JoinedExportColumns> listJoined, String name) {
        // Linear scan that returns the first joined column whose join name equals name, or null so
        // callers fall back to a plain column.
        int length = listJoined.size();
        for (int i = 0; i < length; i++) {
            if (listJoined.get(i).getJoinName().equals(name)) {
                return listJoined.get(i);
            }
        }
        return null;
    }

    private String sanitizeCol(String col) {
        // Example with separator ";": " a;b; " trims to "a;b;", loses its trailing separator
        // character to become "a;b", and ends as "a..b".
        col = col.trim();
        // Only one trailing character is dropped, and only when it equals the separator's first
        // character; every remaining occurrence of the full separator is replaced below.
        if (!col.isEmpty() && col.charAt(col.length() - 1) == this.separator.charAt(0)) {
            col = col.substring(0, col.length() - 1);
        }
        return col.replace(this.separator, "..");
    }

}
