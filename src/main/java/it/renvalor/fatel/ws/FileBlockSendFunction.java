/*
 * Sends one upload block; digest and descriptor fields are set only on the last block.
 */
package it.renvalor.fatel.ws;

import it.renvalor.fatel.ws.soap.FatelwV1Return;

@FunctionalInterface
public interface FileBlockSendFunction {

	FatelwV1Return apply(String fileName, byte[] fileBuffer, byte[] digest, byte[] descriptorBytes,
			byte[] shaDescriptorBytes, boolean isLastBlock) throws Exception;

}
