/*
 * Adapts an opencsv CSVWriter to the ResponseWriter interface by forwarding each call. The
 * iterator variant writes rows one by one as they are pulled, so the full set never has to be held
 * in a list.
 */
package com.bridalio.vault.web.util.csvresponse;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class OpenCsvResponseWriter implements ResponseWriter {

	private CSVWriter writer;

	public OpenCsvResponseWriter(final CSVWriter writer) {
		this.writer = writer;
	}

	@Override
	public void writeAll(final List<String[]> lines) {
		writer.writeAll(lines);
	}

	@Override
	public void writeNext(final String[] line) {
		writer.writeNext(line);
	}

	@Override
	public void writeAll(final Iterator<String[]> lines) {
		lines.forEachRemaining(writer::writeNext);
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}
}
