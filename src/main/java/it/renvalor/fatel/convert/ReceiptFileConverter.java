/*
 * Functional callback that receives a receipt file path and a descriptor path.
 */
package it.renvalor.fatel.convert;

import java.nio.file.Path;

@FunctionalInterface
public interface ReceiptFileConverter {

    void transform(Path receiptFile, Path receiptDescriptor) throws Exception;

}
