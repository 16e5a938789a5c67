/*
 * Curates a semicolon-delimited, double-quoted CSV of ranged rows as an Eclipse progress job.
 * Consecutive rows are grouped while they share the sequence-name column, optionally the same
 * frame strand, and overlapping or nearby from/to ranges, and each closed group is reduced before
 * being written. run picks modeFilter when setFiltering supplied a non-empty filter list and
 * modeNormal otherwise; both pass every closed group to modeFilterSub, which either merges rows
 * the advanced filters agree on or, without filters, merges same-annotation neighbours through
 * mergeRows. The header row is copied unchanged to the input's basename plus _curated.csv in the
 * output folder, followed by the reduced rows, and every merge is logged to the basename plus
 * _log.txt as source rows, an arrow line and the merged row. The filter scans leave
 * lastMatchingFilter set, so they must run before mergeMatchingByFilter.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;
import com.calvetro.csveditor.csvEditor.dialogs.CsvCurationAdvancedFilter;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CsvCurationRunnable implements IRunnableWithProgress {

  private File fileCsv;
  private File folderOutput;
  /**
   * Zero-based indices into each row; the from and to columns must hold integers for a row to be
   * grouped, and the size column receives the merged length.
   */
  private int columnSeqnameIndex;
  private int columnAnnotationIndex;
  private int columnQueryFromIndex;
  private int columnQueryToIndex;
  private int columnSizeIndex;

  /**
   * Orders rows by the integer in the from column; used to restore start order after a filter
   * merge appends its merged row.
   */
  class RowStartComparator implements Comparator<List<String>> {
    private int columnQueryFromIndex;

    public RowStartComparator(int columnQueryFromIndex) {
      this.columnQueryFromIndex = columnQueryFromIndex;
    }

    @Override
    public int compare(List<String> o1, List<String> o2) {
      // Every row must hold a parseable start, or the sort throws NumberFormatException.
      return Integer.parseInt(o1.get(columnQueryFromIndex)) - Integer.parseInt(o2.get(columnQueryFromIndex));
    }
  }

  /**
   * -1 turns off frame comparison both when grouping rows and when merging by annotation.
   */
  private int columnFrameIndex = -1;
  /**
   * -1 lets only touching or overlapping ranges group or merge; a positive value also accepts gaps
   * smaller than it, so with 50 a gap of 20 joins and a gap of 50 splits.
   */
  private int maxDistanceNonOverlapping = -1;
  private List<CsvCurationAdvancedFilter> listAdvancedFilters;
  /**
   * Exclusive upper bound on the span, highest end minus lowest start, that a filter match may
   * cover.
   */
  private int filterMaxLen;

  /**
   * Set as a side effect by the single-term and concatenated scans.
   * mergeMatchingByFilter writes its rename into its column. Every filter is scanned before a
   * merge, so it holds whichever of those filters set it most recently.
   */
  private CsvCurationAdvancedFilter lastMatchingFilter;

  /**
   * Strand markers returned by getFrame, which also tests cell text for FRAME_MINUS as a
   * substring.
   */
  private static final String FRAME_PLUS = "+";
  private static final String FRAME_MINUS = "-";

  public static void main(String[] args) {
    String[] lines = new String[] {"term1", "term1", "term1", "term1", "term2", "term3", "term3"};
    String[] terms = new String[] {"term1", "term2", "term3"};
    List<Integer> listMatchingIndices = new ArrayList<Integer>();
    List<Integer> listMatchingTermIndices = new ArrayList<Integer>();

    for (int i = 0; i < lines.length; i++) {
      int j;
      int currentTermIndex = 0;
      if (lines[i].equals(terms[currentTermIndex])) {
        boolean termMatches = true;
        for (j = i; j < lines.length && termMatches; j++) {
          termMatches = false;
          if (!listMatchingIndices.contains(j)) {
            listMatchingIndices.add(j);
          }
          if (lines[j].equals(terms[currentTermIndex])) {
            termMatches = true;
          } else {
            if (currentTermIndex < terms.length - 1) {
              if (lines[j].equals(terms[currentTermIndex + 1])) {
                termMatches = true;
                currentTermIndex++;
              }
            }
          }
          if (termMatches) {
            if (!listMatchingTermIndices.contains(currentTermIndex)) {
              listMatchingTermIndices.add(currentTermIndex);
            }
          }
        }
      }
      if (currentTermIndex == terms.length) {
        System.out.println("Todos los terminos han sido encontrados");
      }
    }

    System.out.println("Term Indices\n");
    for (int i = 0; i < listMatchingTermIndices.size(); i++) {
      System.out.println("terms: " + String.valueOf(listMatchingTermIndices.get(i)));
    }
  }

  /**
   * Stores configuration only; no file is opened until run.
   */
  public CsvCurationRunnable(File fileCsv, File folderOutput, int columnSeqnameIndex, int columnAnnotationIndex, int columnQueryFromIndex, int columnQueryToIndex, int columnSizeIndex, int columnFrameIndex, int maxDistanceNonOverlapping) {
    this.fileCsv = fileCsv;
    this.folderOutput = folderOutput;
    this.columnSeqnameIndex = columnSeqnameIndex;
    this.columnAnnotationIndex = columnAnnotationIndex;
    this.columnQueryFromIndex = columnQueryFromIndex;
    this.columnQueryToIndex = columnQueryToIndex;
    this.columnSizeIndex = columnSizeIndex;
    this.columnFrameIndex = columnFrameIndex;
    this.maxDistanceNonOverlapping = maxDistanceNonOverlapping;
  }

  /**
   * Frame checking off, and only overlapping or touching rows are grouped or merged.
   */
  public CsvCurationRunnable(File fileCsv, File folderOutput, int columnSeqnameIndex, int columnAnnotationIndex, int columnQueryFromIndex, int columnQueryToIndex, int columnSizeIndex) {
    this(fileCsv, folderOutput, columnSeqnameIndex, columnAnnotationIndex, columnQueryFromIndex, columnQueryToIndex, columnSizeIndex, -1, -1);
  }

  /**
   * Called before run; a non-empty list switches run to modeFilter, and filterMaxLen bounds the
   * span of each filter match.
   */
  public void setFiltering(List<CsvCurationAdvancedFilter> listAdvancedFilters, int filterMaxLen) {
    this.listAdvancedFilters = listAdvancedFilters;
    this.filterMaxLen = filterMaxLen;
  }

  /**
   * IOExceptions from either mode are printed and swallowed, so the caller sees a normal return;
   * InvocationTargetException and InterruptedException still propagate.
   */
  @Override
  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

    if (listAdvancedFilters != null && listAdvancedFilters.size() > 0) {
      try {
        modeFilter(monitor);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      try {
        modeNormal(monitor);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void modeNormal(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException, IOException {

    int lineCount = 0;
    CsvBufferedReader csvReader = new CsvBufferedReader(fileCsv, ';', '"');
    String basename = FilenameUtils.getBasename(fileCsv.getName());
    // Both output files are created here, before the input is counted, and the log's FileWriter
    // replaces an existing log of the same name.
    CsvWriter csvWriter = new CsvWriter(new File(folderOutput + "/" + basename + "_curated.csv"), ';', '"');
    BufferedWriter logWriter = new BufferedWriter(new FileWriter(new File(folderOutput + "/" + basename + "_log.txt")));
    try {
      // The line count only sizes the progress steps; if counting fails, the three already-opened
      // files are closed before the error is wrapped.
      lineCount = CsvBufferedReader.getLineCount(fileCsv);
    } catch (IOException e1) {
      e1.printStackTrace();
      csvReader.close();
      csvWriter.close();
      logWriter.close();
      throw new InvocationTargetException(e1, "Cannot read input csv file");
    }

    int stepSize = 1;
    // About one hundred worked units are reported: 2500 lines give a step of 25, while files of
    // 100 lines or fewer report one unit per row.
    if (lineCount > 100) {
      stepSize = lineCount / 100;
    }
    int stepCounter = 0;
    monitor.beginTask("Read CSV", 100);

    try {
      List<List<String>> rowGroupOverlapping = new ArrayList<List<String>>();
      List<String> row = csvReader.readLine();
      csvWriter.write(row);
      String name;
      String frame;
      int start;
      int end;
      int lastStart = 0;
      int lastEnd = 0;
      // The first data row seeds the group without any comparison; its range is parsed separately
      // below so that an unparseable seed can be detected.
      row = csvReader.readLine();
      rowGroupOverlapping.add(row);
      start = 0;
      end = 0;
      boolean seedRangeParsed = false;
      // If the seed's from or to does not parse, start and end stay 0 and seedRangeParsed stays
      // false, which forces the next row to close the group and the seed is written on its own.
      try {
        start = Integer.parseInt(row.get(columnQueryFromIndex));
        end = Integer.parseInt(row.get(columnQueryToIndex));
        seedRangeParsed = true;
      } catch (Exception ex) {
      }
      // lastStart and lastEnd span the rows of the current group, so each row's distance is
      // measured against the whole group.
      lastStart = start;
      lastEnd = end;
      while ((row = csvReader.readLine()) != null) {
        name = row.get(columnSeqnameIndex);
        try {
          // Rows whose from or to value is not an integer are skipped before grouping, so they are
          // absent from the curated output and do not advance the progress counter.
          start = Integer.parseInt(row.get(columnQueryFromIndex));
          end = Integer.parseInt(row.get(columnQueryToIndex));
        } catch (Exception ex) {
          continue;
        }
        frame = null;
        if (columnFrameIndex != -1) {
          frame = getFrame(row.get(columnFrameIndex));
        }

        // lastRow supplies only the name and frame; the distance uses the group span held in
        // lastStart and lastEnd.
        List<String> lastRow = rowGroupOverlapping.get(rowGroupOverlapping.size() - 1);
        String lastName = lastRow.get(columnSeqnameIndex);
        String lastFrame = null;
        if (columnFrameIndex != -1) {
          lastFrame = getFrame(lastRow.get(columnFrameIndex));
        }
        // Group span 100..250 and row 240..300 give -10, an overlap; row 270..300 gives a gap of
        // 20.
        int distance = getDistance(lastStart, lastEnd, start, end);
        // A row closes the group when the seed range did not parse, the name differs, frame
        // checking is on and either frame is mixed (null) or they differ, or the gap is positive
        // and not allowed by maxDistanceNonOverlapping; touching or overlapping rows with equal
        // keys always join.
        if (!seedRangeParsed || lastName == null || !lastName.equals(name) || (columnFrameIndex != -1 && (lastFrame == null || frame == null || !frame.equals(lastFrame))) || (distance > 0 && (maxDistanceNonOverlapping == -1 || distance >= maxDistanceNonOverlapping))) {
          // The closed group is reduced through modeFilterSub, which merges by annotation when no
          // filters are set, then written, and the current row seeds a new group with its own
          // span.
          rowGroupOverlapping = modeFilterSub(rowGroupOverlapping, logWriter);
          for (List<String> outputRow : rowGroupOverlapping) {
            csvWriter.write(outputRow);
          }
          rowGroupOverlapping = new ArrayList<List<String>>();
          rowGroupOverlapping.add(row);
          lastStart = start;
          lastEnd = end;
          seedRangeParsed = true;
        } else {
          rowGroupOverlapping.add(row);
          // Widening with min and max lets a row join when it overlaps any earlier member, not
          // just the last: 100..180 then 150..250 makes the span 100..250.
          lastStart = Math.min(lastStart, start);
          lastEnd = Math.max(lastEnd, end);
        }

        stepCounter++;
        // stepCounter counts only parsed rows after the seed, so the worked units can fall a
        // little short of one hundred.
        if ((stepCounter) % stepSize == 0) {
          monitor.worked(1);
        }

        // Cancellation throws from inside the try, so the finally block still closes the files but
        // the pending group is never written.
        if (monitor.isCanceled()) {
          throw new InterruptedException();
        }
      }

      // write last rows
      rowGroupOverlapping = modeFilterSub(rowGroupOverlapping, logWriter);
      for (List<String> outputRow : rowGroupOverlapping) {
        csvWriter.write(outputRow);
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw new InvocationTargetException(e);
    } finally {
      // The finally block runs on success, cancellation and errors, closing the reader, the CSV
      // writer and the log in that order; a CSV writer close failure is only printed.
      try {
        csvReader.close();
      } catch (IOException e) {
        throw new InvocationTargetException(e);
      }

      if (csvWriter != null) {
        try {
          csvWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (logWriter != null) {
        logWriter.close();
      }
    }
    // Reached only when the loop completes; cancellation or an error leaves through the exception
    // instead.
    monitor.done();
  }

  /**
   * Same reading, output and progress flow as modeNormal, but each row is compared with the
   * previous member's own range rather than the span of the whole group, and the group starts
   * empty so the first parseable data row seeds it.
   */
  public void modeFilter(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException, IOException {

    int lineCount = 0;
    CsvBufferedReader csvReader = new CsvBufferedReader(fileCsv, ';', '"');
    String basename = FilenameUtils.getBasename(fileCsv.getName());
    CsvWriter csvWriter = new CsvWriter(new File(folderOutput + "/" + basename + "_curated.csv"), ';', '"');
    BufferedWriter logWriter = new BufferedWriter(new FileWriter(new File(folderOutput + "/" + basename + "_log.txt")));
    try {
      lineCount = CsvBufferedReader.getLineCount(fileCsv);
    } catch (IOException e1) {
      e1.printStackTrace();
      csvReader.close();
      csvWriter.close();
      logWriter.close();
      throw new InvocationTargetException(e1, "Cannot read input csv file");
    }

    int stepSize = 1;
    if (lineCount > 100) {
      stepSize = lineCount / 100;
    }
    int stepCounter = 0;
    monitor.beginTask("Read CSV", 100);

    try {
      List<List<String>> rowGroupOverlapping = new ArrayList<List<String>>();
      List<String> row = csvReader.readLine();
      csvWriter.write(row);
      String name;
      String frame;
      int start;
      int end;
      while ((row = csvReader.readLine()) != null) {
        name = row.get(columnSeqnameIndex);
        start = 0;
        end = 0;
        try {
          start = Integer.parseInt(row.get(columnQueryFromIndex));
          end = Integer.parseInt(row.get(columnQueryToIndex));
        } catch (Exception ex) {
          continue;
        }
        frame = null;
        if (columnFrameIndex != -1) {
          frame = getFrame(row.get(columnFrameIndex));
        }

        if (rowGroupOverlapping.size() == 0) {
          rowGroupOverlapping.add(row);
        } else {
          // Only the last member's range counts here: members 100..300 and 120..150 followed by
          // 200..260 give a distance of 50, so with no distance limit the row starts a new group
          // although it overlaps the first member.
          List<String> lastRow = rowGroupOverlapping.get(rowGroupOverlapping.size() - 1);
          String lastName = lastRow.get(columnSeqnameIndex);
          int lastStart;
          int lastEnd;
          lastStart = 0;
          lastEnd = 0;
          try {
            lastStart = Integer.parseInt(lastRow.get(columnQueryFromIndex));
            lastEnd = Integer.parseInt(lastRow.get(columnQueryToIndex));
          } catch (Exception ex) {
            continue;
          }
          String lastFrame = null;
          if (columnFrameIndex != -1) {
            lastFrame = getFrame(lastRow.get(columnFrameIndex));
          }
          int distance = getDistance(lastStart, lastEnd, start, end);
          // Same split rule as modeNormal without the seed check, since every member here has a
          // parsed range.
          if (lastName == null || !lastName.equals(name) || (columnFrameIndex != -1 && (lastFrame == null || frame == null || !frame.equals(lastFrame))) || (distance > 0 && (maxDistanceNonOverlapping == -1 || distance >= maxDistanceNonOverlapping))) {
            rowGroupOverlapping = modeFilterSub(rowGroupOverlapping, logWriter);
            for (List<String> outputRow : rowGroupOverlapping) {
              csvWriter.write(outputRow);
            }
            rowGroupOverlapping = new ArrayList<List<String>>();
            rowGroupOverlapping.add(row);
          } else {
            rowGroupOverlapping.add(row);
          }
        }

        stepCounter++;
        if ((stepCounter) % stepSize == 0) {
          monitor.worked(1);
        }

        if (monitor.isCanceled()) {
          throw new InterruptedException();
        }
      }

      // write last rows
      rowGroupOverlapping = modeFilterSub(rowGroupOverlapping, logWriter);
      for (List<String> outputRow : rowGroupOverlapping) {
        csvWriter.write(outputRow);
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw new InvocationTargetException(e);
    } finally {
      try {
        csvReader.close();
      } catch (IOException e) {
        throw new InvocationTargetException(e);
      }

      if (csvWriter != null) {
        try {
          csvWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (logWriter != null) {
        logWriter.close();
      }
    }
    monitor.done();
  }

  /**
   * Reduces one closed group. With filters it scans the group with every filter, merges the rows
   * they agree on into one, re-sorts by start and scans again until the filters stop agreeing or
   * agree on a single row; without filters it delegates to processOverlappingGroupByAnnotation.
   * Each pass replaces at least two rows with one, so the loop ends.
   */
  private List<List<String>> modeFilterSub(List<List<String>> rowGroupOverlapping, BufferedWriter writerLog) {

    if (listAdvancedFilters != null && listAdvancedFilters.size() > 0) {
      List<List<Integer>> listAllMatchingIndices = findMatchingIndicesByTerms(rowGroupOverlapping);

      boolean allIndicesAreMatching = allInidicesMatching(listAllMatchingIndices, listAdvancedFilters.size());

      // Continues only while all filters matched exactly the same row indices and that set holds
      // two or more rows; a single matched row is left as it is.
      while (allIndicesAreMatching && listAllMatchingIndices.get(0).size() > 1) {
        List<Integer> firstList = listAllMatchingIndices.get(0);
        // The merged slice runs from the first to the last index of the first filter's list, both
        // inclusive, in group order.
        List<List<String>> matchingRows = rowGroupOverlapping.subList(firstList.get(0), firstList.get(firstList.size() - 1) + 1);
        List<String> rowMerged = mergeMatchingByFilter(matchingRows);
        // Log write failures are ignored, so a log problem does not stop the merge.
        if (rowMerged != null && writerLog != null) {
          try {
            writerLog.append(rowGroupToString(matchingRows));
            writerLog.append("\n");
            writerLog.append("-->\n");
            writerLog.append(rowToString(rowMerged));
            writerLog.append("\n");
            writerLog.append("------------------------------\n");
          } catch (IOException e) {
          }
        }
        // Only the listed indices are removed; the merged row is appended and the sort puts it
        // back in start order, so a merged row starting at 100 moves ahead of one starting at 120.
        rowGroupOverlapping = removeRowsFromList(rowGroupOverlapping, listAllMatchingIndices.get(0));
        rowGroupOverlapping.add(rowMerged);
        if (rowGroupOverlapping != null && rowGroupOverlapping.size() > 0) {
          rowGroupOverlapping.sort(new RowStartComparator(columnQueryFromIndex));
        }

        // The next pass rescans the reduced group, so a merged row can take part in a further
        // merge.
        listAllMatchingIndices = findMatchingIndicesByTerms(rowGroupOverlapping);
        allIndicesAreMatching = allInidicesMatching(listAllMatchingIndices, listAdvancedFilters.size());
      }
    } else {
      try {
        // Without filters, an IOException from the log is printed and the group is returned as it
        // was before the call.
        rowGroupOverlapping = processOverlappingGroupByAnnotation(rowGroupOverlapping, writerLog);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return rowGroupOverlapping;
  }

  /**
   * Counts how many filter lists contain each row index and answers true only when every index
   * seen appears in exactly listAdvancedFilterSize lists. Because empty lists are dropped
   * beforehand, a filter that matched nothing keeps the counts low: with two filters, lists [1,2]
   * and [1,2] give true, [1,2] and [2,3] give false, and a lone [1,2] gives false.
   */
  private boolean allInidicesMatching(List<List<Integer>> listAllMatchingIndices, int listAdvancedFilterSize) {

    if (listAllMatchingIndices.size() == 0) {
      return false;
    }

    Map<Integer, Integer> indicesCounter = new HashMap<Integer, Integer>();
    for (List<Integer> l : listAllMatchingIndices) {
      if (l.size() > 0) {
        for (int i : l) {
          if (!indicesCounter.containsKey(i)) {
            indicesCounter.put(i, 1);
          } else {
            indicesCounter.replace(i, indicesCounter.get(i) + 1);
          }
        }
      }
    }

    if (indicesCounter.size() == 0) {
      return false;
    }

    for (Integer i : indicesCounter.keySet()) {
      if (indicesCounter.get(i) != listAdvancedFilterSize) {
        return false;
      }
    }

    return true;
  }

  private List<Integer> intersectMatchingIndices(List<List<Integer>> listAllMatchingIndices) {
    List<Integer> intersectingIndices = new ArrayList<Integer>();
    int numFilters = listAllMatchingIndices.size();
    Map<Integer, Integer> indexCounts = new HashMap<Integer, Integer>();
    for (List<Integer> listMatches : listAllMatchingIndices) {
      for (int i : listMatches) {
        if (!indexCounts.containsKey(i)) {
          indexCounts.put(i, 0);
        }
        indexCounts.replace(i, indexCounts.get(i) + 1);
      }
    }

    for (int i : indexCounts.keySet()) {
      if (indexCounts.get(i) == numFilters) {
        intersectingIndices.add(i);
      }
    }
    return intersectingIndices;
  }

  /**
   * Builds a new list in group order, skipping every position listed in indices; the input list is
   * not modified.
   */
  private List<List<String>> removeRowsFromList(List<List<String>> rowGroupOverlapping, List<Integer> indices) {
    List<List<String>> listNew = new ArrayList<List<String>>();
    for (int i = 0; i < rowGroupOverlapping.size(); i++) {
      if (!indices.contains(i)) {
        listNew.add(rowGroupOverlapping.get(i));
      }
    }
    return listNew;
  }

  private void printRowGroup(List<List<String>> rowGroup) {
    for (List<String> row : rowGroup) {
      printRow(row);
    }
  }

  private void printRow(List<String> row) {
    System.out.println(StringUtils.join(row, ";"));
  }

  /**
   * Log form of a group: each row joined with semicolons on its own line.
   */
  private String rowGroupToString(List<List<String>> rowGroup) {
    StringBuilder builder = new StringBuilder();
    for (List<String> row : rowGroup) {
      builder.append(rowToString(row) + "\n");
    }
    return builder.toString();
  }

  private String rowToString(List<String> row) {
    return StringUtils.join(row, ";");
  }

  /**
   * Collapses the rows into one row as wide as the first: name and annotation from the first row,
   * from and to as the lowest start and highest end, the size column as the inclusive merged
   * length, and every other column through mergeListOfValues. Every row needs parseable from and
   * to values, or parseInt throws.
   */
  private List<String> mergeMatchingByFilter(List<List<String>> onlyMatching) {

    List<String> listMerged = new ArrayList<String>();

    int minStart = -1;
    int maxEnd = -1;
    for (int i = 0; i < onlyMatching.get(0).size(); i++) {
      for (List<String> row : onlyMatching) {
        int start = Integer.parseInt(row.get(columnQueryFromIndex));
        int end = Integer.parseInt(row.get(columnQueryToIndex));
        if (minStart == -1 || start < minStart) {
          minStart = start;
        }
        if (maxEnd == -1 || end > maxEnd) {
          maxEnd = end;
        }
      }
    }

    // Inclusive length: 100..250 gives 151, as mergeRows stores.
    int mergedLen = maxEnd - minStart + 1;

    // Each column gathers its values from every row in order, so a row shorter than the first
    // makes get(i) throw.
    for (int i = 0; i < onlyMatching.get(0).size(); i++) {
      List<String> listValues = new ArrayList<String>();
      for (List<String> row : onlyMatching) {
        listValues.add(row.get(i));
      }
      if (i == columnSeqnameIndex) {
        listMerged.add(i, listValues.get(0));
      } else if (i == columnAnnotationIndex) {
        listMerged.add(i, listValues.get(0));
      } else if (i == columnQueryFromIndex) {
        listMerged.add(i, getLowestStart(listValues));
      } else if (i == columnQueryToIndex) {
        listMerged.add(i, getHighestEnd(listValues));
      } else if (i == columnSizeIndex) {
        listMerged.add(i, String.valueOf(mergedLen));
      } else {
        listMerged.add(i, mergeListOfValues(listValues));
      }
    }

    // The rename overwrites whatever the loop placed in the filter's column, including a name or
    // range column if the filter points at one.
    if (lastMatchingFilter != null) {
      listMerged.set(lastMatchingFilter.column, lastMatchingFilter.rename);
    }

    return listMerged;
  }

  /**
   * Empty values are skipped: 150, 100 and an empty value give 100, and a list of only empty
   * values gives -1.
   */
  private String getLowestStart(List<String> listValues) {
    int lowestStart = -1;
    for (String s : listValues) {
      if (!s.isEmpty()) {
        int v = Integer.parseInt(s);
        if (lowestStart == -1 || v < lowestStart) {
          lowestStart = v;
        }
      }
    }
    return String.valueOf(lowestStart);
  }

  /**
   * Mirrors getLowestStart: empty values are skipped and an all-empty list gives -1.
   */
  private String getHighestEnd(List<String> listValues) {
    int highestEnd = -1;
    for (String s : listValues) {
      if (!s.isEmpty()) {
        int v = Integer.parseInt(s);
        if (highestEnd == -1 || v > highestEnd) {
          highestEnd = v;
        }
      }
    }
    return String.valueOf(highestEnd);
  }

  /**
   * Keeps one copy when every value equals the first, untrimmed and case-sensitive; otherwise
   * joins all values with commas, duplicates and empties included, so a, a, b gives a,a,b and a, a
   * gives a.
   */
  private String mergeListOfValues(List<String> values) {
    String first = values.get(0);
    boolean equal = true;
    for (String v : values) {
      if (!first.equals(v)) {
        equal = false;
      }
    }
    if (equal) {
      return first;
    } else {
      return StringUtils.join(values, ",");
    }
  }

  /**
   * Merges neighbouring rows of one group that share name, annotation and, when a frame column is
   * set, a defined frame, and whose ranges overlap or lie within maxDistanceNonOverlapping,
   * chaining merges through a pending row. With no distance limit, 100..180, 150..250 and 400..500
   * give a merged 100..250 of size 151, then 400..500 unchanged, since the gap is 150.
   */
  private List<List<String>> processOverlappingGroupByAnnotation(List<List<String>> rowGroupOverlapping, BufferedWriter writerLog) throws IOException {

    List<List<String>> listNew = new ArrayList<List<String>>();
    // A single row needs no merging, and the same list object is returned.
    if (rowGroupOverlapping.size() == 1) {
      return rowGroupOverlapping;
    }

    List<String> lastRow = null;
    String lastName = null;
    String lastAnnotation = null;
    // The distance reference is the pending row, merged range included. A row too far from it
    // emits the pending row and becomes the new one.
    int lastStart = Integer.parseInt(rowGroupOverlapping.get(0).get(columnQueryFromIndex));
    int lastEnd = Integer.parseInt(rowGroupOverlapping.get(0).get(columnQueryToIndex));
    String lastFrame = null;
    for (List<String> row : rowGroupOverlapping) {
      String name = row.get(columnSeqnameIndex);
      String annotation = "";
      // Without an annotation column every row gets the empty annotation, so only name, frame and
      // distance decide.
      if (columnAnnotationIndex != -1) {
        annotation = row.get(columnAnnotationIndex);
      }
      int start = Integer.parseInt(row.get(columnQueryFromIndex));
      int end = Integer.parseInt(row.get(columnQueryToIndex));
      String frame = null;
      if (columnFrameIndex != -1) {
        // Unlike the grouping loops, the frame text is trimmed before getFrame.
        frame = getFrame(row.get(columnFrameIndex).trim());
      }
      // For the first row the distance is measured against its own range and is not used, because
      // lastRow is still null.
      int distance = getDistance(lastStart, lastEnd, start, end);
      if (lastRow != null) {
        // A change of name, annotation or frame emits the pending row without merging; the current
        // row then becomes the pending one.
        if (lastName == null || !lastName.equals(name) || lastAnnotation == null || !annotation.equals(lastAnnotation) || !(columnFrameIndex == -1 || (lastFrame != null && frame != null && frame.equals(lastFrame)))) {
          listNew.add(lastRow);
          lastStart = start;
          lastEnd = end;
        } else if (distance <= 0 || (maxDistanceNonOverlapping != -1 && distance < maxDistanceNonOverlapping)) {
          // Close or overlapping rows are logged as pending row, new row, arrow and result, and
          // the merged row replaces the current one, so the widened range becomes the next
          // reference.
          writerLog.append(rowToString(lastRow));
          writerLog.append("\n");
          writerLog.append(rowToString(row));
          writerLog.append("\n");
          writerLog.append("-->\n");
          row = mergeRows(lastRow, row);
          writerLog.append(rowToString(row));
          writerLog.append("\n");
          writerLog.append("------------------------------\n");
        } else {
          // Same keys but too far apart: the pending row is emitted unchanged.
          listNew.add(lastRow);
        }
      }
      lastRow = row;
      lastStart = Integer.parseInt(row.get(columnQueryFromIndex));
      lastEnd = Integer.parseInt(row.get(columnQueryToIndex));
      lastName = name;
      lastAnnotation = annotation;
      lastFrame = frame;
    }
    // The last pending row is emitted after the loop, so a group of n rows yields between one and
    // n rows.
    listNew.add(lastRow);
    return listNew;
  }

  /**
   * Runs every filter over the group in filter order and keeps only non-empty index lists, so the
   * result can be shorter than the filter list; allInidicesMatching relies on that.
   */
  private List<List<Integer>> findMatchingIndicesByTerms(List<List<String>> rowGroupOverlapping) {
    List<List<Integer>> listMatchingIndices = new ArrayList<List<Integer>>();

    for (CsvCurationAdvancedFilter filter : listAdvancedFilters) {
      List<Integer> listMatching = findMatchingIndicesByTerms(rowGroupOverlapping, filter);
      if (listMatching != null && listMatching.size() > 0) {
        listMatchingIndices.add(listMatching);
      }
    }

    return listMatchingIndices;
  }

  /**
   * Concatenated filters look for their terms in order across consecutive rows, with repeat
   * letting a term cover several rows; other filters look for a run of rows matching any one term.
   */
  private List<Integer> findMatchingIndicesByTerms(List<List<String>> rowGroupOverlapping, CsvCurationAdvancedFilter filter) {
    List<Integer> matchingIndices;
    if (filter.concatenated) {
      if (filter.repeat) {
        matchingIndices = findMatchingIndicesByTermsMultipleRepeats(rowGroupOverlapping, filter);
      } else {
        matchingIndices = findMatchingIndicesByTermsMultipleNoRepeats(rowGroupOverlapping, filter);
      }
    } else {
      matchingIndices = findMatchingIndicesByTermsSingle(rowGroupOverlapping, filter);

    }
    return matchingIndices;
  }

  /**
   * Finds a start row matching the first term and walks forward while each row matches the current
   * term or the next, advancing the term on a switch. With terms A,B and values A,A,B,C, the walk
   * from row 0 collects rows 0 to 2 and stops at C with both terms seen. A walk that saw all terms
   * sets lastMatchingFilter and is returned when its span is under filterMaxLen; otherwise the
   * next start row is tried.
   */
  private List<Integer> findMatchingIndicesByTermsMultipleRepeats(List<List<String>> rowGroupOverlapping, CsvCurationAdvancedFilter filter) {

    List<Integer> matchingIndices = new ArrayList<Integer>();

    List<Integer> matchingTermIndices = new ArrayList<Integer>();

    // A one-row group returns no indices, so it cannot reach a filter merge.
    if (rowGroupOverlapping.size() == 1) {
      return matchingIndices;
    }

    List<String> listFilterTerms = filter.terms;
    int columnFilterTermIndex = filter.column;

    for (int i = 0; i < rowGroupOverlapping.size(); i++) {

      List<String> row = rowGroupOverlapping.get(i);

      String rowValue = row.get(columnFilterTermIndex).trim();
      matchingIndices = new ArrayList<Integer>();
      matchingTermIndices = new ArrayList<Integer>();

      int currentTermIndex = 0;
      boolean valueMatchesTerm = valueMatchesTerm(rowValue, listFilterTerms.get(currentTermIndex), filter.regexp);
      if (valueMatchesTerm) {
        int j;
        int lowestStart = -1;
        int highestEnd = -1;
        for (j = i; j < rowGroupOverlapping.size() && valueMatchesTerm; j++) {
          List<String> rowInner = rowGroupOverlapping.get(j);
          String valueInner = rowInner.get(columnFilterTermIndex).trim();

          valueMatchesTerm = valueMatchesTerm(valueInner, listFilterTerms.get(currentTermIndex), filter.regexp);
          // A term cannot be skipped: only the next term is tried, and if that fails too the walk
          // ends. With terms A,B,C and values A,C the walk stops at C having seen only A.
          if (!valueMatchesTerm && currentTermIndex < listFilterTerms.size() - 1) {
            valueMatchesTerm = valueMatchesTerm(valueInner, listFilterTerms.get(currentTermIndex + 1), filter.regexp);
            currentTermIndex++;
          }
          if (valueMatchesTerm) {
            // The term is recorded on the row it matches. matchingTermIndices is reset for each
            // start row.
            if (!matchingTermIndices.contains(currentTermIndex)) {
              matchingTermIndices.add(currentTermIndex);
            }
            if (!matchingIndices.contains(j)) {
              matchingIndices.add(j);
            }

            int start = Integer.parseInt(rowInner.get(columnQueryFromIndex));
            int end = Integer.parseInt(rowInner.get(columnQueryToIndex));
            if (lowestStart == -1 || start < lowestStart) {
              lowestStart = start;
            }
            if (highestEnd == -1 || end > highestEnd) {
              highestEnd = end;
            }

          }

        }
        if (matchingTermIndices.size() == listFilterTerms.size()) {
          lastMatchingFilter = filter;
          // The span is highest end minus lowest start, unlike the inclusive merged size: rows
          // 100..180 and 150..250 span 150, accepted with filterMaxLen 151 and rejected with 150.
          int totalLen = highestEnd - lowestStart;
          if (totalLen < filterMaxLen) {
            return matchingIndices;
          }
        }
      }
    }
    // When no start row qualifies, the list collected for the last start row is returned; it is
    // empty if that row did not match the first term.
    return matchingIndices;
  }

  /**
   * Finds a start row matching the first term followed by rows matching the remaining terms one to
   * one, in a window of as many rows as terms. With terms A,B,C and values X,A,B,C, the window at
   * row 1 matches all three, and rows 1 to 3 are returned if their span is under filterMaxLen.
   */
  private List<Integer> findMatchingIndicesByTermsMultipleNoRepeats(List<List<String>> rowGroupOverlapping, CsvCurationAdvancedFilter filter) {

    List<Integer> matchingIndices = new ArrayList<Integer>();

    if (rowGroupOverlapping.size() == 1) {
      return matchingIndices;
    }

    List<String> listFilterTerms = filter.terms;
    int columnFilterTermIndex = filter.column;

    for (int i = 0; i < rowGroupOverlapping.size(); i++) {
      if (matchingIndices.size() == listFilterTerms.size()) {
        break;
      }
      List<String> row = rowGroupOverlapping.get(i);
      String rowValue = row.get(columnFilterTermIndex).trim();
      matchingIndices = new ArrayList<Integer>();
      boolean valueMatchesTerm = valueMatchesTerm(rowValue, listFilterTerms.get(0), filter.regexp);
      if (valueMatchesTerm) {
        int j;
        int termIndex = 0;
        int countEquals = 0;
        int lowestStart = -1;
        int highestEnd = -1;
        // Each row in the window is tested against the term at the same offset; a mismatch is not
        // counted but does not end the window.
        for (j = i; j < rowGroupOverlapping.size() && j < (i + listFilterTerms.size()); j++) {
          List<String> rowInner = rowGroupOverlapping.get(j);
          String valueInner = rowInner.get(columnFilterTermIndex).trim();
          valueMatchesTerm = valueMatchesTerm(valueInner, listFilterTerms.get(termIndex), filter.regexp);
          if (valueMatchesTerm) {
            if (!matchingIndices.contains(j)) {
              matchingIndices.add(j);
            }
            countEquals++;

            int start = Integer.parseInt(rowInner.get(columnQueryFromIndex));
            int end = Integer.parseInt(rowInner.get(columnQueryToIndex));
            if (lowestStart == -1 || start < lowestStart) {
              lowestStart = start;
            }
            if (highestEnd == -1 || end > highestEnd) {
              highestEnd = end;
            }

          }

          termIndex++;
        }
        // Only a fully matched window sets lastMatchingFilter; a full window that is too long is
        // discarded and the scan moves on.
        if (countEquals == listFilterTerms.size()) {
          lastMatchingFilter = filter;
          int totalLen = highestEnd - lowestStart;
          if (totalLen < filterMaxLen) {
            return matchingIndices;
          }
          matchingIndices = new ArrayList<Integer>();
        }
      }
    }
    // What is returned here is the list from the last start row tried, which may hold a partly
    // matched window.
    return matchingIndices;
  }

  private List<Integer> findMatchingIndicesByTermsSingleRepeats(List<List<String>> rowGroupOverlapping, CsvCurationAdvancedFilter filter) {

    List<Integer> matchingIndices = new ArrayList<Integer>();

    if (rowGroupOverlapping.size() == 1) {
      return matchingIndices;
    }

    List<String> listFilterTerms = filter.terms;
    int columnFilterTermIndex = filter.column;

    String firstTerm = listFilterTerms.get(0);

    for (int i = 0; i < rowGroupOverlapping.size(); i++) {

      List<String> row = rowGroupOverlapping.get(i);

      String filterValue = row.get(columnFilterTermIndex).trim();
      matchingIndices = new ArrayList<Integer>();
      boolean valueMatchesTerm = valueMatchesTerm(filterValue, firstTerm, filter.regexp);
      if (valueMatchesTerm) {
        int j;
        int lowestStart = -1;
        int highestEnd = -1;
        for (j = i; j < rowGroupOverlapping.size() && valueMatchesTerm; j++) {
          List<String> rowInner = rowGroupOverlapping.get(j);
          String valueInner = rowInner.get(columnFilterTermIndex).trim();
          valueMatchesTerm = valueMatchesTerm(valueInner, firstTerm, filter.regexp);
          if (valueMatchesTerm) {
            if (!matchingIndices.contains(j)) {
              matchingIndices.add(j);
            }

            int start = Integer.parseInt(rowInner.get(columnQueryFromIndex));
            int end = Integer.parseInt(rowInner.get(columnQueryToIndex));
            if (lowestStart == -1 || start < lowestStart) {
              lowestStart = start;
            }
            if (highestEnd == -1 || end > highestEnd) {
              highestEnd = end;
            }

          }
        }

        int totalLen = highestEnd - lowestStart;
        if (totalLen < filterMaxLen) {
          return matchingIndices;
        }

      }
    }
    return matchingIndices;
  }

  /**
   * For each row and each term in filter order, a row matching the term starts a run of
   * consecutive rows matching that same term; the first run whose span is under filterMaxLen sets
   * lastMatchingFilter and is returned. A run can be one row, whose span is its own end minus
   * start, and modeFilterSub does not merge a one-row result.
   */
  private List<Integer> findMatchingIndicesByTermsSingle(List<List<String>> rowGroupOverlapping, CsvCurationAdvancedFilter filter) {

    List<Integer> matchingIndices = new ArrayList<Integer>();

    if (rowGroupOverlapping.size() == 1) {
      return matchingIndices;
    }

    int columnFilterTermIndex = filter.column;

    for (int i = 0; i < rowGroupOverlapping.size(); i++) {

      List<String> row = rowGroupOverlapping.get(i);

      String filterValue = row.get(columnFilterTermIndex).trim();
      // The list is reset per start row, not per term, so when a value matches more than one term
      // the runs for those terms collect into one list.
      matchingIndices = new ArrayList<Integer>();

      for (String filterTerm : filter.terms) {

        boolean valueMatchesTerm = valueMatchesTerm(filterValue, filterTerm, filter.regexp);
        if (valueMatchesTerm) {
          int j;
          int lowestStart = -1;
          int highestEnd = -1;
          for (j = i; j < rowGroupOverlapping.size() && valueMatchesTerm; j++) {
            List<String> rowInner = rowGroupOverlapping.get(j);
            String valueInner = rowInner.get(columnFilterTermIndex).trim();
            valueMatchesTerm = valueMatchesTerm(valueInner, filterTerm, filter.regexp);
            if (valueMatchesTerm) {
              if (!matchingIndices.contains(j)) {
                matchingIndices.add(j);
              }

              int start = Integer.parseInt(rowInner.get(columnQueryFromIndex));
              int end = Integer.parseInt(rowInner.get(columnQueryToIndex));
              if (lowestStart == -1 || start < lowestStart) {
                lowestStart = start;
              }
              if (highestEnd == -1 || end > highestEnd) {
                highestEnd = end;
              }

            }
          }

          int totalLen = highestEnd - lowestStart;
          if (totalLen < filterMaxLen) {
            lastMatchingFilter = filter;
            return matchingIndices;
          }

        }
      }
    }
    // If no run qualifies, the rows collected for the last start row are returned.
    return matchingIndices;
  }

  /**
   * In regexp mode the term must match the whole value, ignoring case, is compiled on each call,
   * and an invalid pattern throws PatternSyntaxException; otherwise the value must equal the term
   * ignoring case. Callers pass trimmed values.
   */
  private boolean valueMatchesTerm(String rowValue, String term, boolean filterRegexp) {
    boolean valueMatchesTerm = false;
    if (filterRegexp) {
      Pattern pattern = Pattern.compile(term, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(rowValue);
      if (matcher.matches()) {
        valueMatchesTerm = true;
      }
    } else {
      if (rowValue.equalsIgnoreCase(term)) {
        valueMatchesTerm = true;
      }
    }
    return valueMatchesTerm;
  }

  /**
   * Reduces a frame cell to a strand: text without a minus gives plus, text whose comma-separated
   * parts all contain a minus gives minus, and a list mixing both gives null, which the grouping
   * code treats as a mismatch. So -1,-2 gives minus, +1,-2 gives null, and both 2 and an empty
   * cell give plus.
   */
  public String getFrame(String frameText) {
    if (frameText.contains(FRAME_MINUS)) {
      if (frameText.contains(",")) {
        String[] parts = frameText.split(",");
        for (String p : parts) {
          if (!p.contains(FRAME_MINUS)) {
            return null;
          }
        }
        return FRAME_MINUS;
      } else {
        return FRAME_MINUS;
      }
    } else {
      if (frameText.contains(",")) {
        String[] parts = frameText.split(",");
        for (String p : parts) {
          if (p.contains(FRAME_MINUS)) {
            return null;
          }
        }
        return FRAME_PLUS;
      } else {
        return FRAME_PLUS;
      }
    }
  }

  /**
   * Orders the two ranges by start and returns the later start minus the earlier range's end; zero
   * or less means touching or overlapping. So (100,180) and (200,300) give 20, and (100,180) and
   * (50,120) give 100 minus 120, -20.
   */
  public int getDistance(int start1, int end1, int start2, int end2) {
    int firstEnd = end1;
    int lastStart = start2;
    if (start2 < start1) {
      firstEnd = end2;
      lastStart = start1;
    }
    return lastStart - firstEnd;
  }

  /**
   * Span from the lower start to the higher end, inclusive: (100,180),(150,250) gives 151.
   */
  public int getLength(int start1, int end1, int start2, int end2) {
    int newStart;
    newStart = start1;
    if (start2 < newStart) {
      newStart = start2;
    }
    int newEnd = end1;
    if (end2 > newEnd) {
      newEnd = end2;
    }
    return newEnd - newStart + 1;
  }

  /**
   * Merges two rows into a new one as wide as firstRow: name and annotation from firstRow, from
   * and to as the wider range, size as the inclusive length from getLength, and other columns
   * combined value by value.
   */
  public List<String> mergeRows(List<String> firstRow, List<String> lastRow) {
    List<String> mergedRow = new ArrayList<String>();
    int newStart;
    newStart = Integer.parseInt(firstRow.get(columnQueryFromIndex));
    if (Integer.parseInt(lastRow.get(columnQueryFromIndex)) < newStart) {
      newStart = Integer.parseInt(lastRow.get(columnQueryFromIndex));
    }
    int newEnd = Integer.parseInt(firstRow.get(columnQueryToIndex));
    if (Integer.parseInt(lastRow.get(columnQueryToIndex)) > newEnd) {
      newEnd = Integer.parseInt(lastRow.get(columnQueryToIndex));
    }
    int newSize = newEnd - newStart;

    // Override new size using columnQueryFromIndex and columnQueryToIndex
    newSize = getLength(Integer.parseInt(firstRow.get(columnQueryFromIndex)), Integer.parseInt(firstRow.get(columnQueryToIndex)), Integer.parseInt(lastRow.get(columnQueryFromIndex)),
        Integer.parseInt(lastRow.get(columnQueryToIndex)));
    for (int i = 0; i < firstRow.size(); i++) {
      if (i == columnSeqnameIndex) {
        mergedRow.add(firstRow.get(columnSeqnameIndex));
      } else if (i == columnAnnotationIndex) {
        mergedRow.add(firstRow.get(columnAnnotationIndex));
      } else if (i == columnQueryFromIndex) {
        mergedRow.add(String.valueOf(newStart));
      } else if (i == columnQueryToIndex) {
        mergedRow.add(String.valueOf(newEnd));
      } else if (i == columnSizeIndex) {
        mergedRow.add(String.valueOf(newSize));
      } else {
        // Values are trimmed, kept once when equal and non-empty, and otherwise joined with a
        // comma after dropping empties: a and a give a, a and b give a,b, a and empty give a, two
        // empties give empty.
        String v1 = firstRow.get(i).trim();
        String v2 = lastRow.get(i).trim();
        String mergedValues = "";
        if (v1.isEmpty() || v2.isEmpty() || !v1.equals(v2)) {
          if (!v1.isEmpty()) {
            mergedValues += v1;
          }
          if (!v2.isEmpty()) {
            if (!mergedValues.isEmpty()) {
              mergedValues += ",";
            }
            mergedValues += v2;
          }
        } else {
          mergedValues = v1;
        }

        mergedRow.add(mergedValues);
      }
    }
    return mergedRow;
  }
}
