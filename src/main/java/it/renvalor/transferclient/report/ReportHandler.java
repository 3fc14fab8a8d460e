/*
 * Lookup of the stored reports that belong to an owner, and loading of one report from the path
 * where it is stored.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.model.TransferElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public interface ReportHandler<T extends TransferElement> {
	Set<Report<T>> getReports(String owner) throws IOException;
	Report<T> loadReport(Path path) throws IOException;
}
