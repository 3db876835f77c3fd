package com.bridalio.vault.web.util.csvresponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Row-based CSV output to an HTTP response, with no dependence on a particular CSV library.
 */
public interface ResponseWriter {
	/**
	 * Writes multiple lines at once
	 *
	 * @param allLines
	 *            Entries are individual records(rows), each containing an array of strings that are the fields.
	 */
	void writeAll(List<String[]> allLines);

	/**
	 * Writes the next line to the stream
	 *
	 * @param nextLine
	 *            an array of strings with each string to be written as a single field
	 */
	void writeNext(String[] nextLine);

	/**
	 * Writes multiple lines at once
	 *
	 * @param linesIterator
	 *            iterator over lines - Entries are individual records(rows), each containing an array of strings that are the fields.
	 */
	void writeAll(Iterator<String[]> linesIterator);

	/**
	 * Call once all rows are written; the writer must not be used afterwards.
	 */
	void close() throws IOException;


}
