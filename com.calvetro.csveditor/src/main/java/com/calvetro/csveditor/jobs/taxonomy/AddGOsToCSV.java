/*
 * Adds GO annotation columns to a CSV file that uses semicolons as separators and double quotes
 * for quoting. run copies the header with four new column names, buffers data rows in batches of
 * batchCount, and passes each batch to processBatch. processBatch looks rows up through
 * GproApiRequest by subject description, by SwissProt accession, or by subject with accession as a
 * fallback, and appends four cells to every row in place before the batch is written. Both lookup
 * methods share updateGosCache, which fills goCache and go2ecNullCache with GO-to-enzyme results;
 * both caches live as long as the instance, so later batches reuse them.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csvUtils.CsvWriter;
import com.calvetro.pipelineCommander.GproApiRequest;
import com.calvetro.pipelineCommander.GproApiRequest.Enzyme;
import com.calvetro.pipelineCommander.GproApiRequest.GoEvidence;
import com.calvetro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddGOsToCSV {

    /**
     * Default text for the GO, evidence and enzyme cells of a row that got no annotation.
     */
    private final String NULLSTRING = "--UD--";

    public static final int FILE_NOT_FOUND = -1;
    private File fileInputCsv;
    private File fileOutputCsv;
    private int columnGi = -1;
    private int columnAccession = -1;
    private int columnSubject = -1;
    private boolean firstLineRead = false;
    private int lineCount;

    /**
     * Holds the four cells appended to one row, in the same order as the header names added in
     * run. The defaults, a count of "0" and NULLSTRING elsewhere, let a row without a match still
     * receive four cells, so its columns stay aligned with the header. It is an inner class so
     * that it can read the instance field NULLSTRING.
     */
    private class GoAnnotation {
        public String goCount = "0";
        public String goCodes = NULLSTRING;
        public String evidence = NULLSTRING;
        public String enzyme = NULLSTRING;
    }

    /**
     * A negative column index marks that column as absent, and processBatch tests columnSubject
     * and columnAccession for this. lineCount is used only for progress, when the reader reports
     * zero lines.
     */
    public AddGOsToCSV(File fileInputCsv, int columnGi, int columnAccession, int columnSubject, File fileOutputCsv, int lineCount) {

        this.fileInputCsv = fileInputCsv;
        this.columnGi = columnGi;
        this.columnAccession = columnAccession;
        this.columnSubject = columnSubject;
        this.fileOutputCsv = fileOutputCsv;
        this.lineCount = lineCount;

    }

    /**
     * Used twice: as the number of data rows looked up per batch, and as the maximum number of
     * distinct GO codes sent in one enzyme query.
     */
    final int batchCount = 250;

    /**
     * Streams the input: only the current batch of rows is held in memory, and each batch is
     * written right after processBatch has appended its cells.
     */
    public void run(IProgressMonitor monitor) throws IOException, InterruptedException {

        // read input
        CsvBufferedReader csvReader = new CsvBufferedReader(fileInputCsv, ';', '"');
        CsvWriter csvWriter = new CsvWriter(fileOutputCsv, ';', '"');
        List<List<String>> rowsBatch = new ArrayList<List<String>>();
        List<String> row;
        try {
            csvReader.open();
            csvWriter.open();

            int lineCount = csvReader.getLineCount();
            if (lineCount == 0) {
                lineCount = this.lineCount;
            }

            // Spreads the 100 progress units over the rows. With 2,500 lines, stepSize is 25 and
            // worked(1) fires on every 25th row, about 100 ticks in all; with 100 lines or fewer,
            // each row counts as one unit.
            int stepSize = 1;
            if (lineCount > 100) {
                stepSize = lineCount / 100;
            }
            int counter = 0;

            monitor.beginTask("Add GOs", 100);
            // The first row is taken as the header, and the four names match the order in which
            // processBatch appends cells. An empty file writes nothing.
            if ((row = csvReader.readLine()) != null) {
                row.add("GO#");
                row.add("GO");
                row.add("Evidence codes");
                row.add("Enzyme codes");
                csvWriter.write(row);
            }
            while ((row = csvReader.readLine()) != null) {
                rowsBatch.add(row);
                counter++;
                if (counter % stepSize == 0) {
                    monitor.worked(1);
                }

                // Cancellation is checked after each row. The exception leaves through the finally
                // block, so both files are closed, and rows still in the current batch are not
                // written.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
                // processBatch must run before the rows are written, because it appends the cells
                // in place. Clearing the list lets it hold the next batch.
                if (rowsBatch.size() >= batchCount) {
                    processBatch(rowsBatch);
                    for (List<String> oneRow : rowsBatch) {
                        csvWriter.write(oneRow);
                    }

                    rowsBatch.clear();
                }

            }
            // Flushes the rows left after end of input: with 600 data rows, two full batches of
            // 250 are written inside the loop and the last 100 here.
            if (rowsBatch.size() > 0) {
                processBatch(rowsBatch);
                for (List<String> oneRow : rowsBatch) {
                    csvWriter.write(oneRow);
                }

                rowsBatch.clear();
            }

        } finally {
            if (csvReader != null)
                csvReader.close();
            if (csvWriter != null)
                csvWriter.close();
        }

    }

    /**
     * Chooses the lookup by which columns are present. Without a subject column, only accessions
     * are used; without either column, the method returns at once and the rows are written without
     * added cells. With a subject column, subjects are looked up first, and accessions, when that
     * column exists, fill in rows whose subject found nothing.
     */
    private void processBatch(List<List<String>> rowsBatch) {
        if (columnSubject < 0) {
            // search only by accession
            if (columnAccession < 0) {
                return;
            }
            List<String> rowsAccessionBatch = new ArrayList<String>();
            for (int i = 0; i < rowsBatch.size(); i++) {
                List<String> row = rowsBatch.get(i);
                // Every row must have a cell at columnAccession, or get throws
                // IndexOutOfBoundsException; the same holds for columnSubject further down. Blank
                // accessions are not sent to the service.
                String keyAccession = row.get(columnAccession).trim();
                if (!keyAccession.isEmpty()) {
                    rowsAccessionBatch.add(keyAccession);
                }
            }
            // A batch whose accessions are all blank still gets the default cells on every row.
            if (!rowsBatch.isEmpty()) {
                HashMap<String, GoAnnotation> annotations = getAnnotationByAccessions(rowsAccessionBatch);
                GoAnnotation goAnnotation = null;
                for (int i = 0; i < rowsBatch.size(); i++) {
                    List<String> row = rowsBatch.get(i);
                    String keyAccession = row.get(columnAccession).trim();
                    // A null here means the accession was either not queried or had no GO codes,
                    // since such keys are stored with a null value; both cases get the default
                    // cells.
                    goAnnotation = annotations.get(keyAccession);
                    if (goAnnotation == null) {
                        goAnnotation = new GoAnnotation();
                    }

                    row.add(goAnnotation.goCount);
                    row.add(goAnnotation.goCodes);
                    row.add(goAnnotation.evidence);
                    row.add(goAnnotation.enzyme);
                }
                return;
            }
            return;
        }

        // getSubjectbatch leaves blank subjects and the no-hit text out of the query, so their
        // rows miss the map.
        List<String> subjectsBatch = getSubjectbatch(rowsBatch);
        HashMap<String, GoAnnotation> annotations = getAnnotationBySubjects(subjectsBatch);

        // check for paired accessions
        if (columnAccession >= 0) {
            List<String> rowsAccessionBatch = new ArrayList<String>();
            for (int i = 0; i < rowsBatch.size(); i++) {
                List<String> row = rowsBatch.get(i);
                String keySubject = row.get(columnSubject).trim();
                if (annotations.get(keySubject) == null) {
                    String keyAccession = row.get(columnAccession).trim();
                    if (!keyAccession.isEmpty()) {
                        rowsAccessionBatch.add(keyAccession);
                    }
                }
            }
            // Skips the service call when every row was already served by its subject or has a
            // blank accession.
            if (!rowsAccessionBatch.isEmpty()) {
                annotations.putAll(getAnnotationByAccessions(rowsAccessionBatch));
            }
        }

        GoAnnotation goAnnotation = null;
        for (int i = 0; i < rowsBatch.size(); i++) {
            List<String> row = rowsBatch.get(i);
            goAnnotation = null;
            String keySubject = row.get(columnSubject).trim();
            // The subject result comes first; the accession key is tried only when the subject
            // gave nothing.
            if (annotations.containsKey(keySubject)) {
                goAnnotation = annotations.get(keySubject);
            }
            if ((goAnnotation == null) && (columnAccession >= 0)) {
                String keyAccession = row.get(columnAccession).trim();
                goAnnotation = annotations.get(keyAccession);

            }

            if (goAnnotation == null) {
                goAnnotation = new GoAnnotation();
            }
            row.add(goAnnotation.goCount);
            row.add(goAnnotation.goCodes);
            row.add(goAnnotation.evidence);
            row.add(goAnnotation.enzyme);
        }

    }

    /**
     * goCache maps a GO code to the enzymes returned for it. go2ecNullCache holds GO codes that
     * were queried and returned no enzyme, and updateGosCache leaves those out of later queries.
     * Both persist across batches for this instance.
     */
    HashMap<String, List<Enzyme>> goCache = new HashMap<String, List<Enzyme>>();
    Set<String> go2ecNullCache = new HashSet<String>();

    /**
     * Sends all subjects of the batch in one call and reads the result list by position, so entry
     * i must answer subjectsBatch.get(i). A subject whose result has a GO count above zero gets a
     * GoAnnotation; any other subject maps to null. After every GO code of the batch has been
     * collected and the cache updated in one pass, each annotation's enzyme cell is built from the
     * cached enzymes of its GO codes. The HashSet collapses enzymes that are equal under Enzyme's
     * own equality, blank EC ids are dropped, and the rest are joined with ";". When no enzyme is
     * cached, the cell stays NULLSTRING.
     */
    private HashMap<String, GoAnnotation> getAnnotationBySubjects(List<String> subjectsBatch) {
        HashMap<String, GoAnnotation> annotations = new HashMap<String, GoAnnotation>();

        List<GoEvidence> goEvidences = GproApiRequest.getGoByDescriptionInstance(
                subjectsBatch);
        List<String> gosBatch = new ArrayList<String>();
        for (int i = 0; i < subjectsBatch.size(); i++) {
            GoEvidence goEvidence = goEvidences.get(i);

            if ((goEvidence != null) && (goEvidence.getGoCount() > 0)) {
                GoAnnotation goAnnotation = new GoAnnotation();
                goAnnotation.goCount = String.valueOf(goEvidence.getGoCount());
                goAnnotation.goCodes = goEvidence.go;
                goAnnotation.evidence = goEvidence.evidence;

                List<String> goCodes = goEvidence.getGoCodes();
                gosBatch.addAll(goCodes);
                annotations.put(subjectsBatch.get(i), goAnnotation);
            } else {
                annotations.put(subjectsBatch.get(i), null);
            }
        }

        updateGosCache(gosBatch);

        for (GoAnnotation goAnnotation : annotations.values()) {
            if (goAnnotation == null) {
                continue;
            }

            // The codes are parsed again from the stored go string, because the annotation does
            // not keep the GoEvidence object.
            List<String> goCodes = GoEvidence.getGoCodes(goAnnotation.goCodes);
            Set<Enzyme> listEnzymes = new HashSet<Enzyme>();
            for (String go : goCodes) {
                if (goCache.containsKey(go)) {
                    listEnzymes.addAll(goCache.get(go));
                }
            }

            if (!listEnzymes.isEmpty()) {
                List<String> listEnzymeCodes = new ArrayList<String>();
                for (Enzyme enzyme : listEnzymes) {
                    if (!enzyme.ecid.trim().isEmpty()) {
                        listEnzymeCodes.add(enzyme.ecid);
                    }
                }
                goAnnotation.enzyme = StringUtils.join(listEnzymeCodes, ";");
            }
        }

        return annotations;
    }

    /**
     * Follows the same steps as getAnnotationBySubjects, using the SwissProt accession lookup
     * instead of the description lookup. Entry i of the result must answer accessionsBatch.get(i),
     * and accessions without GO codes map to null.
     */
    private HashMap<String, GoAnnotation> getAnnotationByAccessions(List<String> accessionsBatch) {
        HashMap<String, GoAnnotation> annotations = new HashMap<String, GoAnnotation>();

        List<GoEvidence> goEvidences = GproApiRequest.getGoBySwissprotAccessionInstance(
                accessionsBatch);
        List<String> gosBatch = new ArrayList<String>();
        for (int i = 0; i < accessionsBatch.size(); i++) {
            GoEvidence goEvidence = goEvidences.get(i);

            if ((goEvidence != null) && (goEvidence.getGoCount() > 0)) {
                GoAnnotation goAnnotation = new GoAnnotation();
                goAnnotation.goCount = String.valueOf(goEvidence.getGoCount());
                goAnnotation.goCodes = goEvidence.go;
                goAnnotation.evidence = goEvidence.evidence;

                List<String> goCodes = goEvidence.getGoCodes();
                gosBatch.addAll(goCodes);
                annotations.put(accessionsBatch.get(i), goAnnotation);
            } else {
                annotations.put(accessionsBatch.get(i), null);
            }
        }

        updateGosCache(gosBatch);

        for (GoAnnotation goAnnotation : annotations.values()) {
            if (goAnnotation == null) {
                continue;
            }

            List<String> goCodes = GoEvidence.getGoCodes(goAnnotation.goCodes);
            Set<Enzyme> listEnzymes = new HashSet<Enzyme>();
            for (String go : goCodes) {
                if (goCache.containsKey(go)) {
                    listEnzymes.addAll(goCache.get(go));
                }
            }

            if (!listEnzymes.isEmpty()) {
                List<String> listEnzymeCodes = new ArrayList<String>();
                for (Enzyme enzyme : listEnzymes) {
                    if (!enzyme.ecid.trim().isEmpty()) {
                        listEnzymeCodes.add(enzyme.ecid);
                    }
                }
                goAnnotation.enzyme = StringUtils.join(listEnzymeCodes, ";");
            }
        }

        return annotations;
    }

    /**
     * Queries enzymes for the given GO codes in chunks of at most batchCount distinct codes,
     * keeping codes already in go2ecNullCache out of the set. After each query, every returned
     * enzyme is appended to the goCache list of its own GO code. Every queried code that still has
     * no goCache entry is then added to go2ecNullCache. For example, 600 distinct new codes give
     * queries of 250, 250 and 100, the last in the block after the loop. Duplicate codes collapse
     * in the set and do not count toward the limit.
     */
    private void updateGosCache(List<String> gosBatch) {
        if (gosBatch.isEmpty())
            return;

        Set<String> goSet = new HashSet<String>();
        for (String go : gosBatch) {

            if (go2ecNullCache.contains(go)) {
                goSet.remove(go);
            } else {
                goSet.add(go);
            }

            if (goSet.size() >= batchCount) {

                List<Enzyme> listEnzymes = GproApiRequest.getEnzymeInstanceByGo(goSet);
                for (Enzyme ec : listEnzymes) {
                    if (!goCache.containsKey(ec.go)) {
                        goCache.put(ec.go, new ArrayList<Enzyme>());
                    }
                    goCache.get(ec.go).add(ec);
                }
                for (String qGo : goSet) {
                    if (!goCache.containsKey(qGo)) {
                        go2ecNullCache.add(qGo);
                    }
                }
                goSet.clear();

            }
        }
        if (goSet.size() > 0) {
            List<Enzyme> listEnzymes = GproApiRequest.getEnzymeInstanceByGo(goSet);
            for (Enzyme ec : listEnzymes) {
                if (!goCache.containsKey(ec.go)) {
                    goCache.put(ec.go, new ArrayList<Enzyme>());
                }
                goCache.get(ec.go).add(ec);
            }
            for (String qGo : goSet) {
                if (!goCache.containsKey(qGo)) {
                    go2ecNullCache.add(qGo);
                }
            }
            goSet.clear();

        }
    }

    /**
     * Gathers trimmed subjects for the batch query. It leaves out blank subjects and the literal
     * "No significant similarities found", which marks a row without a hit.
     */
    private List<String> getSubjectbatch(List<List<String>> rowsBatch) {
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < rowsBatch.size(); i++) {
            List<String> row = rowsBatch.get(i);

            String keySubject = row.get(columnSubject).trim();
            if (!keySubject.isEmpty() && !keySubject.equals("No significant similarities found")) {
                subjects.add(keySubject);
            }
        }
        return subjects;
    }

    /**
     * Single-row form of the subject lookup: one description query for the row, then one direct
     * enzyme query for its GO codes, bypassing the caches. A contains check keeps each EC id once.
     * It returns null, not a default GoAnnotation, when no GO code is found.
     */
    @Deprecated
    private GoAnnotation appendBySubject(List<String> row, String keySubject) throws IOException {
        GoAnnotation goAnnotation = null;
        GoEvidence goEvidence = null;

        if (!keySubject.trim().isEmpty() && !keySubject.equals("No significant similarities found")) {
            goEvidence = GproApiRequest.getGoByDescriptionInstance(keySubject);
        } else {
            goEvidence = null;
        }

        if (goEvidence != null && (goEvidence.getGoCount() > 0)) {
            goAnnotation = new GoAnnotation();
            goAnnotation.goCount = String.valueOf(goEvidence.getGoCount());
            goAnnotation.goCodes = goEvidence.go;
            goAnnotation.evidence = goEvidence.evidence;

            List<String> goCodes = goEvidence.getGoCodes();
            Collection<Enzyme> listEnzymes = GproApiRequest.getEnzymeByGo(goCodes);

            if (listEnzymes != null && !listEnzymes.isEmpty()) {
                List<String> listEnzymeCodes = new ArrayList<String>();
                for (Enzyme enzyme : listEnzymes) {
                    if (!enzyme.ecid.trim().isEmpty()) {
                        if (!listEnzymeCodes.contains(enzyme.ecid)) {
                            listEnzymeCodes.add(enzyme.ecid);
                        }
                    }
                }
                goAnnotation.enzyme = StringUtils.join(listEnzymeCodes, ";");
            }

        }

        return goAnnotation;
    }

    /**
     * Single-row form of the accession lookup, with the same steps and null result as
     * appendBySubject; a blank accession skips the service call.
     */
    @Deprecated
    private GoAnnotation appendByAccession(List<String> row, String keyAccession) throws IOException {
        GoAnnotation goAnnotation = null;
        GoEvidence goEvidence = null;

        if (keyAccession.trim().isEmpty()) {
            goEvidence = null;
        } else {
            goEvidence = GproApiRequest.getGoBySwissprotAccessionInstance(keyAccession);
        }

        if (goEvidence != null && (goEvidence.getGoCount() > 0)) {
            goAnnotation = new GoAnnotation();
            goAnnotation.goCount = String.valueOf(goEvidence.getGoCount());
            goAnnotation.goCodes = goEvidence.go;
            goAnnotation.evidence = goEvidence.evidence;

            List<String> goCodes = goEvidence.getGoCodes();
            Collection<Enzyme> listEnzymes = GproApiRequest.getEnzymeByGo(goCodes);
            if (listEnzymes != null && !listEnzymes.isEmpty()) {
                List<String> listEnzymeCodes = new ArrayList<String>();
                for (Enzyme enzyme : listEnzymes) {
                    if (!enzyme.ecid.trim().isEmpty()) {
                        if (!listEnzymeCodes.contains(enzyme.ecid)) {
                            listEnzymeCodes.add(enzyme.ecid);
                        }
                    }
                }
                goAnnotation.enzyme = StringUtils.join(listEnzymeCodes, ";");
            }

        }

        return goAnnotation;
    }

}
