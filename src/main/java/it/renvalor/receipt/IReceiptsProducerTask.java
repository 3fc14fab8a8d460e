package it.renvalor.receipt;

import java.nio.file.Path;

/**
 * Receipts producer task. For example a task can take mail attachments
 * from a mail server, or it can extract encrypted receipts from a folder, etc.
 * An implementation can also decide to decrypt and/or unzip files.
 * @see DownloadReceiptsFromMailTask.
 */
public interface IReceiptsProducerTask {

    /**
     * Extract plain receipts in outFolder folder.
     * @param outFolder used folder for put output receipts.
     * @throws Exception if the operation failed.
     */
    void extractReceipts(Path outFolder) throws Exception;

}
