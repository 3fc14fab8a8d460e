/*
 * Callback receiving the bytes read so far and the file's total size.
 */
package it.renvalor.fatel.ws;

@FunctionalInterface
public interface ProgressMonitor {

	public abstract void progress(long readed, long totalBytes);

}
