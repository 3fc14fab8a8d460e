/*
 * Callback for transfer progress of one file: a running count in the same units as the file's
 * total size in bytes.
 */
package it.renvalor.transferclient.transfer;

public interface TransferMonitor {
	void progress(String fileName, long count, long fileSizeInBytes);
}
