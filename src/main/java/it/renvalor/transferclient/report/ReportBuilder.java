/*
 * Fluent builder that fills a single report instance, given to its constructor, through that
 * report's setters. Each setter returns the concrete builder type E, so chained calls keep a
 * subclass's own methods. build returns that same instance every time, so any setter called
 * afterwards still changes the report already returned.
 */
package it.renvalor.transferclient.report;

import it.renvalor.transferclient.model.TransferElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public abstract class ReportBuilder<T extends TransferElement, E extends ReportBuilder<T, E, K>, K extends AbstractReport<T>> {
	private K built;

	public ReportBuilder(K toBuild) {
		built = toBuild;
	}

	public E setFailed(Set<T> failedMessages) {
		built.setFailed(failedMessages);
		return getThis();
	}

	/**
	 * The cast is correct only when a subclass passes itself as E, as MailDhReport.Builder does.
	 */
	@SuppressWarnings("unchecked")
	private E getThis() {
		return (E) this;
	}

	public E setTransferred(Set<T> transferredMessages) {
		built.setTransferred(transferredMessages);
		return getThis();
	}

	public Report<T> build() throws IOException {
		return built;
	}

	public E directory(Path directory) {
		built.setDirectory(directory);
		return getThis();
	}

	public E owner(String reportOwner) {
		built.setOwner(reportOwner);
		return getThis();
	}

	public E reportPath(Path path) {
		built.setReportPath(path);
		return getThis();
	}

	protected K get() {
		return built;
	}
}
