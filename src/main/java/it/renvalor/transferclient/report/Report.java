/*
 * Contract for a report about one directory: the sets of transferred and failed elements, the
 * owner, the path where the report is stored and its date. It also covers saving, updating and
 * deleting the stored report, and choosing the transfer configuration used to send its elements
 * again.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

public interface Report<T extends TransferElement> {
	Set<T> getTransferred();
	Set<T> getFailed();
	Path getDirectory();
	String getOwner();
	Path getReportPath();
	Date getDate();
	void save() throws IOException;
	void populateRequiredProperties(Properties systemProperties);
	void update() throws IOException;
	void delete() throws IOException;

	TransferStrategyConfig getTrasferStrategyConfig(Properties properties, EventNotifier eventNotifier) throws MissingPropertyException;
}
