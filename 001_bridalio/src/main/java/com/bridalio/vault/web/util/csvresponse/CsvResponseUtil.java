package com.bridalio.vault.web.util.csvresponse;

import com.opencsv.CSVWriter;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class CsvResponseUtil {

	private final ApplicationConfiguration applicationConfiguration;
	public static final MediaType TEXT_CSV = new MediaType("text", "csv", StandardCharsets.UTF_8);

	@Autowired
	public CsvResponseUtil(ApplicationConfiguration applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}

	/**
	 * Prepares an instance of ResponseWriter that may be used to write response CSV file.
	 * The content type of the HttpServletResponse is set to "text/csv;charset=UTF-8" and the
	 * Content-Disposition header is set to <pre>attachment; filename="<i>filename</i>"</pre>
	 * to suggest the filename.
	 *
	 * @param filename default filename to use
	 * @param httpServletResponse response to write the CSV to
	 * @return instance to use to write CSV file to the response
	 */
	public ResponseWriter prepareCsvWriterForResponse(final String filename,
			final HttpServletResponse httpServletResponse)
			throws IOException, HttpMessageNotWritableException {

		// Headers must be set before anything is written to the output stream.
		httpServletResponse.setContentType(TEXT_CSV.toString());
		httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		// The caller owns the returned writer and must close it. The UTF-8 writer matches the
		// charset in the content type. Delimiter and quote character come from configuration, so
		// reports follow the configured format.
		return new OpenCsvResponseWriter(new CSVWriter(
				new OutputStreamWriter(httpServletResponse.getOutputStream(), StandardCharsets.UTF_8),
				applicationConfiguration.getReportDelimiter(),
				applicationConfiguration.getReportQuoteChar()));
	}
}
