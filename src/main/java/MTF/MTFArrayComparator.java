package MTF;

import java.util.Comparator;

/**
 * Orders array rows by the element in one column, ascending or descending.
 */
public class MTFArrayComparator implements Comparator<Double[]> {
	private int column;
	private boolean ascending;

	/**
	 * @param column index of the element the rows are ordered by
	 * @param ascending true for ascending order, false for descending
	 */
	public MTFArrayComparator(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public int compare(Double[] row1, Double[] row2) {
		int c = row1[column].compareTo(row2[column]);
		return ascending ? c : -c;
	}
}
