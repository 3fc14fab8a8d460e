package it.renvalor.transferclient.transfer.download;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.joox.JOOX;
import org.joox.Match;

/**
 * Interface through which one can easily process the result of a file upload.
 *
 */
public class ImportResultErrorExctractor {

    private Path resultFile;

    /**
     *
     * @param resultFile the servers answer path.
     */
    public ImportResultErrorExctractor(Path resultFile) {
        this.resultFile = resultFile;
    }

    /**
     * Processes all elements which have "esito" (Upload Status) different than "OK" using {@code consumer}.
     * @param consumer the {@link Consumer} used to process every file.
     * @return itself.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public ImportResultErrorExctractor errors(Consumer<String> consumer) throws UnsupportedEncodingException, IOException {
        // The whole result file is read into memory as UTF-8 and parsed anew on each call, so
        // errors and success can both be called on one instance.
        Match $result = JOOX.$(new String(Files.readAllBytes(resultFile), "UTF-8"));
        // A "documento" counts as failed unless its "esito" text is exactly "OK". This includes
        // lowercase "ok", an empty value, or no esito child at all.
        $result.find("documento")
                .filter((ctx) -> !"OK".equals(JOOX.$(ctx.element()).children("esito").text()))
                .each((ctx) -> {
                    Match $element = JOOX.$(ctx.element());
                 consumer.accept(
                    "L'importazione della fattura " + $element.children("nome").text() + " non è andata a buon fine. \n"
                    + "Esito: " + $element.children("esito").text() + "\n"
                    + "Descrizione: " + $element.children("descrizione").text() + "\n"
                    + "Codice Errore: " + $element.children("codiceErrore").text());
                });
        // Returns this so that errors(...) and success(...) can be chained on the same result
        // file.
        return this;
    }

    /**
     * Processes all elements which do have "esito" (Upload Status) equal to "OK" using {@code consumer}.
     * @param consumer the {@link Consumer} used to process every file.
     * @return itself.
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public ImportResultErrorExctractor success(Consumer<String> consumer) throws UnsupportedEncodingException, IOException {
        Match $result = JOOX.$(new String(Files.readAllBytes(resultFile), "UTF-8"));
        // The match is case-sensitive, so only an esito of exactly "OK" is reported as a success.
        $result.find("documento")
            .filter((ctx) -> "OK".equals(JOOX.$(ctx.element()).children("esito").text()))
            .each((ctx) -> {
                Match $element = JOOX.$(ctx.element());
                 consumer.accept(
                    "L'importazione della fattura " + $element.children("nome").text() + " è andata a buon fine. \n");
            });
        return this;
    }

}
