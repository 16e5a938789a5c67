package com.calvetro.csveditor.model.CsvEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClusterUtils {
	
	/**
	 * Clusters are named only from the checked rows. The second pass then adds every row whose key
	 * exactly matches one of those names. The list is kept sorted case-insensitively, the order
	 * binarySearch requires.
	 */
	public static List<CsvCluster> getClusterList(List<List<String>> model, List<Integer> listCheckedRowIndices, int clusterKeyColumnIndex, IProgressMonitor monitor) throws InterruptedException{
		List<CsvCluster> listClusters = new ArrayList<CsvCluster>();
		try {
			// get the total number of the indices and iterate in order to get the clusters
			// the value to increment the counter (1, 100 or 1000):
			int divisor = 1; // assume a small data set so we increment by one per step
			if (listClusters.size() > 100) divisor = 100; // for data sets > 100, we only update the monitor every 100 rows
			if (listClusters.size() > 10000) divisor = 1000; // for data sets > 10,000, we update the monitor in steps of 1,000			
			monitor.beginTask("Fetch cluster list", listCheckedRowIndices.size() / divisor);
			int counterSteps = 0;
			// Iterate the model using the indices of the checked rows:
			for(int i : listCheckedRowIndices) { // save some time by only doing the checked rows...
				List<String> row = model.get(i);
				String groupName = row.get(clusterKeyColumnIndex);
					// find the index of this cluster in the list
				int res = Collections.binarySearch(listClusters, groupName, new Comparator<Object>() {
					@Override
					public int compare(final Object o1, final Object o2) {
						return ((CsvCluster)o1).getName().compareToIgnoreCase(o2.toString());
					}
				});
				if (res < 0) { // the cluster was not found
					// binarySearch returns -(insertion point) - 1, so res = -3 inserts at index 2,
					// which keeps the list sorted.
					listClusters.add((( - res) - 1), new CsvCluster( groupName, i)); // add the cluster at the approximate location of the searched key
				} else { // the cluster was found
					CsvCluster cluster = listClusters.get(res);
					cluster.addIndice(i);
				}
				counterSteps++;
				if (counterSteps % divisor == 0) {
					monitor.worked(1);
				}
				if (monitor.isCanceled()) throw new InterruptedException();
			} // end for-loop
			// add the non-checked rows to the corresponding cluster
			int i = 0;
			while (i < model.size()) {
				List<String> row = model.get(i);
				String rowName = row.get(clusterKeyColumnIndex);
				// Checked rows are found again here; the TreeSet ignores their repeated index.
				int res = Collections.binarySearch(listClusters, rowName, new Comparator<Object>() {
					@Override
					public int compare(final Object o1, final Object o2) {
						return ((CsvCluster)o1).getName().compareToIgnoreCase((String)o2);
					}
				});
				if (res >= 0) { // means the cluster was found
					listClusters.get(res).addIndice(i);
				}
				i++;
			}
		} finally {
			// In finally, so the monitor closes on cancel as well.
			monitor.done();
		}
		return listClusters;
	}

	/**
	 * Funtion to fetch clusters using a range threshold: a row belongs to every cluster whose numeric name
	 * differs from the row's value by at most the range. Only supports numeric columns.
	 * 
	 * Although this means more work, we have to iterate the whole model and not only the rows that are checked.
	 * By doing so, we get an index-preserved cluster tree.
	 * 
	 * @param model
	 * 				the table model to display
	 * @param clusterKeyColumnIndex
	 * 				the index of the clustering key column
	 * @param range
	 * 				the range threshold
	 * @param monitor
	 * 				object to observe the method's progress
	 * @throws InterruptedException
	 * 				if the progress was canceled by the user
	 */
	public static List<CsvCluster> getClusterListWithRange(List<List<String>> model, List<Integer> listCheckedRowIndices, int clusterKeyColumnIndex, double range, IProgressMonitor monitor) throws InterruptedException{
		List<CsvCluster> listClusters = new ArrayList<CsvCluster>();
		try {
			// get the total number of the indices and iterate in order to get the clusters
			// the value to increment the counter (1, 100 or 1000):
			int divisor = 1; // assume a small data set so we increment by one per step
			if (listClusters.size() > 100) divisor = 100; // for data sets > 100, we only update the monitor every 100 rows
			if (listClusters.size() > 10000) divisor = 1000; // for data sets > 10,000, we update the monitor in steps of 1,000			
			monitor.beginTask("Fetching cluster list", model.size() / divisor);
			int counterSteps = 0;
			// start the first step of the clustering process; get all the possible cluster names from the checked rows
			// get the indices of the checked rows of the model and iterate them:
			for(int i : listCheckedRowIndices) { // save some time by only doing the checked rows...
				List<String> row = model.get(i);
				String groupName = row.get(clusterKeyColumnIndex);
					// find the index of this cluster in the list
				int res = Collections.binarySearch(listClusters, groupName, new Comparator<Object>() {
					@Override
					public int compare(final Object o1, final Object o2) {
						// An unparsable name counts as 0 in this pass.
						double n1 = 0, n2 = 0;
						try {
							n1 = Double.parseDouble(sanitizeNumber(((CsvCluster)o1).getName()));
						} catch (NumberFormatException nfe) {
						}
						try {
							n2 = Double.parseDouble(sanitizeNumber(o2.toString()));
						} catch (NumberFormatException nfe) {
						}
						if (n1 > n2) return 1;
						if (n1 < n2) return -1;
						return 0;
					}
				});
				if (res < 0) { // the cluster was not found
					// Names that are numerically equal share one cluster: "1" and "1.0" compare as
					// 0, so only the first becomes a cluster.
					listClusters.add((( - res) - 1), new CsvCluster( groupName, i)); // add the cluster at the approximate location of the searched key
				}
			}
			// we have the clusters now, start assigning all rows to the corresponding clusters...
			for(int i = 0; i < model.size(); i++) {
				List<String> row = model.get(i);
				String rowName = row.get(clusterKeyColumnIndex);
				double rowNameNumber = 0;
				try {
					// A row whose key does not parse jumps to the catch at the end, so it joins no
					// cluster and counts no progress step.
					rowNameNumber = Double.parseDouble(sanitizeNumber(rowName));
					int res = Collections.binarySearch(listClusters, rowName, new Comparator<Object>() {
						@Override
						public int compare(final Object o1, final Object o2) {
							double n1 = 0, n2 = 0;
							try {
								n1 = Double.parseDouble(sanitizeNumber(((CsvCluster)o1).getName()));
							} catch (NumberFormatException nfe) {
								// In this pass an unparsable name counts as -1.
								n1 = -1;
							}
							try {
								n2 = Double.parseDouble(sanitizeNumber(o2.toString()));
							} catch (NumberFormatException nfe) {
								n2 = -1;
							}
							if (n1 > n2) return 1;
							if (n1 < n2) return -1;
							return 0;
						}
					});
					// 'res' now holds the index of the matching cluster or the encoded insertion point of rowName;
					// start one cluster before it and move further back while the clusters are within range
					
					int prevIndex = 0;
					// Start one before a match, or one before the insertion point, clamped to the last
					// index. At least one cluster is needed: with none, the index becomes -1 and
					// get throws.
					if (res >= 0) prevIndex = res - 1; else prevIndex = - (res + 1) - 1;
					if (prevIndex < 0) prevIndex = 0;
					if (prevIndex >= listClusters.size()) prevIndex--;
					String clusterName = listClusters.get(prevIndex).getName();
					double clusterNameNumber = Double.parseDouble(sanitizeNumber(clusterName));
					double overlap = Math.abs(clusterNameNumber - rowNameNumber); // initial overlap
					// Walk back until a cluster lies outside the range. With clusters 1, 2, 3, 5,
					// row value 5 and range 2, the start moves from 3 to 2 and stops there.
					while (prevIndex > 0 && (overlap <= range)) {
						prevIndex--;
						clusterName = listClusters.get(prevIndex).getName();
						clusterNameNumber = Double.parseDouble(sanitizeNumber(clusterName));
						overlap = Math.abs(clusterNameNumber - rowNameNumber);
					}
					boolean overlapFound = false, overlapLost = false, stop = false;
					// start assigning this row to the clusters whose difference is within 'range'
					for (int j = prevIndex; ((j < listClusters.size()) && (!stop)); j++) {
						clusterName = listClusters.get(j).getName();
						clusterNameNumber = Double.parseDouble(sanitizeNumber(clusterName));
						overlap = Math.abs(clusterNameNumber - rowNameNumber);
						if (overlap <= range) {
							listClusters.get(j).addIndice(i);
							overlapFound = true;
							overlapLost = false;
							// we found clusters that overlap...
						} else {
							overlapLost = true;
							// overlap now lost, we got and proscessed all the possible clusters...
						}
						// Stops at the first miss after a hit; misses before the first hit do not
						// stop it. The example joins clusters 3 and 5.
						if (overlapFound && overlapLost) {
							stop = true;
						}
					}


					counterSteps++;
					if (counterSteps % divisor == 0) {
						monitor.worked(1);
					}
					if (monitor.isCanceled()) throw new InterruptedException();
				} catch (NumberFormatException nfe) {
					/* the value could not be parsed */
				}
			} // end for-loop
		} finally {
			monitor.done();
		}
		return listClusters;
	}
	
	/**
	 * Tries to convert a given string with possibly different decimal separator and/or exponential notation
	 * so that it can be parsed to a double.
	 * @param number
	 * 			The string to sanitize (e.g. "6,92E-8" will result in: "6.92E-8")
	 * @return	the sanitized string.
	 */
	private static String sanitizeNumber (String number) {
		// An empty cell counts as 0.
		if (number.equals("")) {
			return "0";
		} else {
			// "6,92e-8" becomes "6.92E-8", while "1,234.5" becomes "1.234.5" and fails to parse.
			return number.replace(",", ".").replace("e", "E");
		}
	}
	
	/**
	 * Determines whether the numbers in the given column can be parsed as decimal numbers.
	 * 
	 * @param model
	 * 				the table model to run the method on
	 * @param columnIndex
	 * 				the index of the table column to test
	 * @param monitor
	 * 				object to observe this method's progress
	 * @return true if we found any non-numerical values
	 * @throws InterruptedException
	 * 				if the progress was canceled by the user or a non-numerical value was found
	 */
	public static boolean columnHasNonNumericValues(List<List<String>> model, int columnIndex, IProgressMonitor monitor) throws InterruptedException {
		// Never returns true: a non-numeric value throws InterruptedException, as cancelling does.
		boolean hasNonNumericValues = false;
		// get total number of table rows and calculate steps to update monitor
		int steps = model.size() / 100;
		int counter = 0; 
		monitor.beginTask("Validating column format", 100);	
		monitor.subTask("Reading column");
		for (List<String> row : model) {
			try {
				Double.parseDouble(sanitizeNumber(row.get(columnIndex)));
			} catch (NumberFormatException ex) {
				hasNonNumericValues = true;
				throw new InterruptedException();
			}
			if (steps > 0 && counter != 0  && counter % steps == 0) {// only set the monitor for every step but exclude the first one which is 0
				monitor.worked(1); // increase the monitor percentage
			}
			if (monitor.isCanceled()) {
				throw new InterruptedException(); // if user stopped, then throw interrupted exception
			}
			counter++;
		}
		return hasNonNumericValues;
	}
}
