package it.renvalor.transferclient.log.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * Reads a text file line by line from its end: the first line read is the last line of the file.
 * readLine returns null once the start of the file is reached.
 */
public class ReverseLineFileReader implements AutoCloseable
{

    private final ReversedLinesFileReader reader;

    public ReverseLineFileReader( final Path file ) throws IOException
    {
        this.reader = ReversedLinesFileReader.builder().setPath( file ).setCharset( StandardCharsets.UTF_8 ).get();
    }

    public String readLine() throws IOException
    {
        return this.reader.readLine();
    }

    @Override
    public void close() throws IOException
    {
        this.reader.close();
    }
}
