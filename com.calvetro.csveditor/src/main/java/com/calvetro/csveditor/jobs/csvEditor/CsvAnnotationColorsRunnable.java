/*
 * Colors every table row by its BLAST-style e-value and annotation columns, and records each
 * change as a CsvActionRowColor in the editor's action list. Column positions come from the
 * editor's annotation index map and colors from its color map, both read at construction. The
 * worker thread reads cell values from the model and then uses syncExec to read each row's old
 * background and set the new one on the display thread. All recorded actions share the runnable's
 * creation timestamp. Progress advances in steps of about one percent, and cancellation is checked
 * after every row.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CsvEditorUtils2;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowColor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

public class CsvAnnotationColorsRunnable
        implements IRunnableWithProgress {

    private CSVEditor csvEditor;
    private List<List<String>> model;
    private Map<String, Color> mapColors;
    private Map<String, Integer> mapIndex;
    private Shell shell;

    private Color colorNoHit;
    private Color colorHit;
    private Color colorFunction;
    private Color colorMapped;
    private Color colorMappedPlus;
    private Color oldColor;

    /**
     * Taken once at construction, so every CsvActionRowColor made by this run carries the same
     * value.
     */
    private long timestamp = System.currentTimeMillis();
    private double evalueThreshold;
    private DecimalFormat decimalFormat = new DecimalFormat("###,###");
    /**
     * Rows per progress update; it stays 1 for 100 rows or fewer.
     */
    private int stepSize = 1;

    @SuppressWarnings("unchecked")
    public CsvAnnotationColorsRunnable(CSVEditor csvEditor)
    {
        this.csvEditor = csvEditor;
        this.model = (List<List<String>>) csvEditor.getModel();
        this.shell = csvEditor.getSite().getShell();
        // The threshold is copied at construction; later changes in the editor do not affect a
        // running job.
        this.evalueThreshold = csvEditor.evalueThreshold;
        this.mapColors = csvEditor.getMapAnnotationColors();
        this.mapIndex = csvEditor.getMapAnnotationIndices();
    }

    @Override
    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException
    {
        // The timing only covers initAnnotationColors and is printed just in debug mode.
        long timeStart = System.currentTimeMillis();
        this.initAnnotationColors(monitor);
        long timeEnd = System.currentTimeMillis();
        if (csvEditor.getDebug()) {
            System.out.println("Annotation colors applied to " + decimalFormat.format(this.model.size()) + " rows in "
                    + decimalFormat.format(timeEnd - timeStart) + "ms");
        }
    }

    /**
     * Apply color to rows based on e-value and functional annotations analysis
     * 
     * @throws InterruptedException
     */
    public void initAnnotationColors(IProgressMonitor monitor)
            throws InterruptedException
    {
        try {
            DecimalFormat decimalFormat = new DecimalFormat("###,###");

            // Colori delle annotazioni
            colorNoHit = mapColors.get(CSVEditor.Annotation.ANNOTATION_NOHIT.getKey());
            colorHit = mapColors.get(CSVEditor.Annotation.ANNOTATION_HIT.getKey());
            colorFunction = mapColors.get(CSVEditor.Annotation.ANNOTATION_FUNCTION.getKey());
            colorMapped = mapColors.get(CSVEditor.Annotation.ANNOTATION_MAPPED.getKey());
            colorMappedPlus = mapColors.get(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getKey());

            // Indici delle colonne da analizzare
            int indexEvalue = mapIndex.get(CSVEditor.Annotation.ANNOTATION_NOHIT.getKey());
            // -1 marks an optional annotation column that is absent, and the value for that row
            // then stays null.
            int indexFunction = -1, indexMapped = -1, indexMappedPlus = -1;
            if (mapIndex.containsKey(CSVEditor.Annotation.ANNOTATION_FUNCTION.getKey())) {
                indexFunction = mapIndex.get(CSVEditor.Annotation.ANNOTATION_FUNCTION.getKey());
            }
            if (mapIndex.containsKey(CSVEditor.Annotation.ANNOTATION_MAPPED.getKey())) {
                indexMapped = mapIndex.get(CSVEditor.Annotation.ANNOTATION_MAPPED.getKey());
            }
            if (mapIndex.containsKey(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getKey())) {
                indexMappedPlus = mapIndex.get(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getKey());
            }

            int modelSize = this.model.size();
            if (modelSize > 100) {
                // For example 1,050 rows give a step of 10, so progress advances by 10 at rows 0,
                // 10, 20 and so on.
                this.stepSize = modelSize / 100;
            }
            monitor.beginTask("Apply annotation colors", modelSize);
            monitor.subTask("Running...");

            for (int i = 0; i < this.model.size(); i++) {
                // La riga, il valore dell'evalue e le annotazioni
                List<String> row = this.model.get(i);
                String evalue = null;
                String function = null;
                String mapped = null;
                String mappedPlus = null;

                // Colore EVALUE se non c'è hit
                if (mapIndex.get(CSVEditor.Annotation.ANNOTATION_NOHIT.getKey()) != null) {
                    evalue = row.get(indexEvalue);
                }

                // Colori delle annotazioni
                if (indexFunction != -1) {
                    function = row.get(indexFunction);
                }
                if (indexMapped != -1) {
                    mapped = row.get(indexMapped);
                }
                if (indexMappedPlus != -1) {
                    mappedPlus = row.get(indexMappedPlus);
                }

                // Colori originali
                final int fi = i;
                // syncExec blocks, so oldColor is set before the next syncExec records it in the
                // action, and no two rows overlap in using this field.
                shell.getDisplay().syncExec(new Runnable() {
                    public void run() {
                        oldColor = csvEditor.getTable().getItem(fi).getBackground();
                    }
                });

                // Assegna la colorazione corretta in base all'evalue
                // se: 
                // 1. evalue è vuoto o nullo o vale => -- UD --
                // 2. evalue maggiore della soglia impostata
                if (evalue == null || evalue.equals("--UD--")
                        || evalue.isEmpty()) // 1.
                {
                    shell.getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            csvEditor.getTable().getItem(fi).setBackground(colorNoHit);
                            csvEditor.getListActions().add(
                                    new CsvActionRowColor(fi,
                                            oldColor, colorNoHit, timestamp));
                        }
                    });
                }
                // e-value presente (può avere annotazioni)
                else {
                    // The value goes through CsvEditorUtils2.formatDoubleValue before parsing;
                    // text that still does not parse throws NumberFormatException, which ends the
                    // loop, and finally still closes the monitor.
                    if (Double.parseDouble(CsvEditorUtils2
                            .formatDoubleValue(evalue)) > this.evalueThreshold) // 2.
                    {
                        shell.getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                csvEditor.getTable().getItem(fi).setBackground(colorNoHit);
                                csvEditor.getListActions().add(
                                        new CsvActionRowColor(fi,
                                                oldColor, colorNoHit, timestamp));
                            }
                        });
                    }
                    // Si deve fare l'analisi delle annotazioni 
                    else {
                        if (function == null || function.isEmpty()
                                || function.equals("--UD--"))

                        {
                            shell.getDisplay().syncExec(new Runnable() {
                                @Override
                                public void run() {
                                    csvEditor.getTable().getItem(fi).setBackground(colorHit);
                                    csvEditor.getListActions().add(new CsvActionRowColor(fi,
                                            oldColor, colorHit, timestamp));
                                }
                            });
                        } else {
                            if (mapped == null || mapped.isEmpty() || mapped.equals("--UD--")) {
                                shell.getDisplay().syncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        csvEditor.getTable().getItem(fi).setBackground(colorFunction);
                                        csvEditor.getListActions().add(new CsvActionRowColor(fi,
                                                oldColor, colorFunction, timestamp));
                                    }
                                });
                            } else {
                                if (mappedPlus == null || mappedPlus.isEmpty()
                                        || mappedPlus.equals("--UD--"))
                                {
                                    shell.getDisplay().syncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            csvEditor.getTable().getItem(fi).setBackground(colorMapped);
                                            csvEditor.getListActions().add(new CsvActionRowColor(fi,
                                                    oldColor, colorMapped, timestamp));
                                        }
                                    });
                                } else {
                                    shell.getDisplay().syncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            csvEditor.getTable().getItem(fi).setBackground(colorMappedPlus);
                                            csvEditor.getListActions().add(new CsvActionRowColor(fi,
                                                    oldColor, colorMappedPlus, timestamp));
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                // Update progress bar
                if (i % this.stepSize == 0) {
                    monitor.worked(this.stepSize);
                    monitor.subTask(
                            "Reading row " + decimalFormat.format(i + 1) + " of " + decimalFormat.format(modelSize)
                                    + " total rows.");
                }

                // Controlla se si deve fermare
                if (monitor.isCanceled()) {
                    // Colors already applied and actions already recorded remain after a cancel.
                    throw new InterruptedException();
                }
            }
        } finally {
            monitor.done();
        }
    }
}
