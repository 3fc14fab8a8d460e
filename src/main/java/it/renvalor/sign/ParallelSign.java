package it.renvalor.sign;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Per poter utilizzare la classe per firmare è importante sapere che i files vengono firmati in blocchi
 * oppure, per dimensioni minori alla soglia impostata ({@code rangeLimit}), il processo viene gestito dallo stesso thread chiamante il metodo di firma
 */
public class ParallelSign {
    private int minThread = 4;
    private int maxThread = 32;
    private int rangeLimit = 100;

    /**
     * Set just before the first block is submitted. The pool's terminated hook reads it to report
     * the total elapsed time.
     */
    public long startAsync = 0L;
    private Logger logger = Logger.getLogger("MainLogger");

    /**
     * Reused as the work queue by every pool this instance creates. It is empty again once the
     * previous pool has terminated.
     */
    private final BlockingQueue<Runnable> taskList = new LinkedBlockingQueue<>();
    private String alias;
    private String pin;
    private String domain;
    private String hsmHost;
    private File folderCert;
    private File folderOut;

    /**
     * Shared by all instances. signDocuments sets it to null after a clean termination.
     */
    private static ThreadPoolExecutor POOL;


    /**
     * Creea una classe per la firma multithreaded dei documenti
     *
     * @param alias      L'alias della chiave di firma
     * @param pin        Il pin per la chiave di firma
     * @param domain     Il dominio di firma
     * @param hsmHost    L'URL del web service di firma
     * @param folderOut  Cartella di output dove salvare i file firmati
     * @param folderCert La cartella dove estrarre il certificato di firma
     */
    public ParallelSign(String alias, String pin, String domain, String hsmHost, File folderOut, File folderCert) {
        this.alias = alias;
        this.pin = pin;
        this.domain = domain;
        this.hsmHost = hsmHost;
        this.folderOut = folderOut;
        // mkdir creates only the last path level. If it fails, no error is raised here.
        if (folderOut != null && !folderOut.isDirectory()) {
            folderOut.mkdir();
        }
        this.folderCert = folderCert;
        if (folderCert != null && !folderCert.isDirectory()) {
            folderCert.mkdir();
        }
    }

    public void setMinThread(int minThread) {
        // Enforced only when assertions are enabled.
        assert minThread >= 0 && minThread <= maxThread;
        this.minThread = minThread;
    }

    public int getMinThread() {
        return minThread;
    }

    public void setMaxThread(int maxThread) {
        assert (maxThread >= minThread) && (maxThread > 0);
        this.maxThread = maxThread;
    }

    public int getMaxThread() {
        return maxThread;
    }

    /**
     * Indica il numero massimo di file firmati da un singolo thread
     * <p/>
     * Se i file da firmare non superano {@code rangeLimit}, la firma avviene nel thread chiamante
     *
     * @param rangeLimit Il numero massimo di documenti per blocco
     * @see #getRangeLimit()
     */
    public void setRangeLimit(int rangeLimit) {
        assert (rangeLimit >= 0);
        this.rangeLimit = rangeLimit;
    }

    /**
     * @return Il numero massimo di documenti per blocco
     */
    public int getRangeLimit() {
        return rangeLimit;
    }

    public static void main(String... args) {
		/*
		 Inizio configurazione Log4j
		 */
        Properties settings = new Properties();
        settings.setProperty("log4j.logger.demo", "error, CONSOLE");
        settings.setProperty("log4j.logger.it.renvalor", "info, CONSOLE");
        settings.setProperty("log4j.logger.it.soltaria", "fatal, CONSOLE");
        settings.setProperty("log4j.logger.axis", "error, CONSOLE");
        settings.setProperty("log4j.logger.org", "error, CONSOLE");
        settings.setProperty("log4j.logger.com.itext", "error, CONSOLE");
        settings.setProperty("log4j.logger.javax", "error, CONSOLE");
        settings.setProperty("log4j.logger.net", "info, CONSOLE");
        settings.setProperty("log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender");
        settings.setProperty("log4j.appender.CONSOLE.layout", "org.apache.log4j.PatternLayout");
        settings.setProperty("log4j.appender.CONSOLE.layout.ConversionPattern", "%d [%-9t] %-5p %-16c{1} %x- %m%n");
        PropertyConfigurator.configure(settings);

    /*
        Fine configurazione Log4j
     */
        for (String arg : args) {
            System.out.println(arg);
        }
        // With no arguments, nothing runs beyond the logging setup.
        if (args.length > 0) {
            List<String> listArgs = Arrays.asList(args);
            Map<String, String> availableParams = new HashMap<>(4);
            availableParams.put("alias", "");
            availableParams.put("pin", "");
            availableParams.put("domain", "");
            availableParams.put("hsmHost", "");


            Set<String> paramNames = availableParams.keySet();
            List<String> mandatoryParams = new ArrayList<String>();
            mandatoryParams.add("alias");
            mandatoryParams.add("pin");
            // The help text is shown for "--help" or for the literal token backslash followed by a
            // question mark.
            if (!(listArgs.contains("--help") || listArgs.contains("\\?"))) {

                // The first argument is always treated as the document folder, whatever follows
                // it.
                File folderDoc = new File(args[0].trim());

                String tmpStr = "";
                Scanner c = new Scanner(System.in);
                for (String param : availableParams.keySet()) {
                    int indexOfPar = listArgs.indexOf('-' + param);
                    // The value is the token right after the flag. The size check guarantees that
                    // token exists: for [dir, -pin, 1234], the index is 1 and the size is 3.
                    if (indexOfPar >= 0 && listArgs.size() >= (indexOfPar + 2)) {
                        tmpStr = listArgs.get(indexOfPar + 1);
                    } else {
                        tmpStr = null;
                    }
                    if (mandatoryParams.contains(param)) {
                        // A mandatory parameter is read from standard input when it is missing,
                        // blank, or directly followed by another known flag, as in "-pin -alias".
                        if (tmpStr == null || tmpStr.trim().isEmpty() || (tmpStr.startsWith("-") && paramNames.contains(tmpStr.substring(1)))) {
                            System.out.print('-' + param + ": ");
                            tmpStr = c.nextLine();
                        }
                    }
                    availableParams.put(param, tmpStr);
                }

                // domain and hsmHost fall back to fixed defaults when they are absent or empty.
                ParallelSign signer = new ParallelSign(availableParams.get("alias"), availableParams.get("pin"), ((tmpStr = availableParams.get("domain")) != null && !tmpStr.isEmpty() ? tmpStr : "ACME"),
                        ((tmpStr = availableParams.get("hsmHost")) != null && !tmpStr.isEmpty() ? tmpStr : "https://legalbus.soltaria.it/lbhubngint/wsimportfast"),
                        new File(folderDoc, "ASYNC_SIGNED"), new File(folderDoc, "certs")
                );

                final FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".xml");
                    }
                };

                File[] fileToSign = folderDoc.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isFile();
                    }
                });
                if (fileToSign == null) {
                    System.err.println("La cartella " + folderDoc + " non esiste");
                    return;
                }
                HashMap<String, File> listaFiles = new HashMap<String, File>(fileToSign.length);
                for (int i = fileToSign.length; --i >= 0; ) {
                    // Keys are 1-based and zero-padded to ten digits, so index 0 becomes
                    // "0000000001".
                    listaFiles.put(String.format("%010d", i + 1), fileToSign[i]);
                }
                try {
                    // One line per file: serial, name and outcome (OK or KO|reason).
                    for (Map.Entry<String, String> esito : new TreeMap<>(signer.signDocuments(listaFiles)).entrySet()) {
                        System.out.println(esito.getKey() + ' ' + listaFiles.get(esito.getKey()).getName() + ": " + esito.getValue());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("List of available parameters: \n");
                for (String param : paramNames) {
                    System.out.println("\t-" + param);
                }
                System.out.print("Example:\n" + ParallelSign.class.getName() + " <doc_folder_path>");
                for (String param : paramNames) {
                    if (mandatoryParams.contains(param)) {
                        System.out.print('-' + param + " <" + param.toUpperCase() + '>');
                    }
                }
            }
        }
    }

    /**
     * Esegue la firma di un elenco di file ({@code listaFiles}) suddividendolo in blocchi di al massimo
     * {@code rangeLimit} documenti, ciascuno firmato in un thread del pool
     * <p/>
     * Al termine vengono stampate le percentuali del tempo speso nel calcolo dell'hash ({@code TEMPO HASH})
     * e nella chiamata al web service ({@code TEMPO CALL})
     *
     * @param listaFiles L'elenco dei documenti da firmare
     * @return Gli esiti della firma, oppure {@code null} se {@code listaFiles} è {@code null}
     */
    public Map<String, String> signDocuments(Map<String, File> listaFiles) throws IOException {
        if (null != listaFiles) {
            // Lists no larger than rangeLimit are signed synchronously on the calling thread and
            // no pool is created. An empty map also takes this path whenever rangeLimit is zero or
            // more.
            if (listaFiles.size() <= rangeLimit) {
                SignRunnable signer = new AxisSignRunnable(alias, pin, domain, hsmHost, listaFiles, folderOut, folderCert);
                signer.run();
                return signer.getEsiti();
            } else {
                /*
                    Apre un thread, qualora richiesto, esegue tutte le fasi di firma
                    Costruisce la lista dei thread da eseguire
                 */
            synchronized (ParallelSign.class) {
            ConcurrentHashMap<String, String> resultMap = new ConcurrentHashMap<String, String>(listaFiles.size());
            initPool(resultMap);
            int counter = 0, remainder = listaFiles.size();
            HashMap<String, File> slicedMap = new HashMap<String, File>(Math.min(rangeLimit, listaFiles.size()));
            Iterator<Map.Entry<String, File>> iter = listaFiles.entrySet().iterator();
            startAsync = System.currentTimeMillis();
            while (iter.hasNext()) {
                Map.Entry<String, File> entry = iter.next();
                slicedMap.put(entry.getKey(), entry.getValue());
                counter++;
                // Entries are cut into blocks of exactly rangeLimit in iteration order. For
                // example, 250 files with rangeLimit 100 give blocks of 100 and 100 here, and the
                // remaining 50 are submitted after the loop.
                if (counter == rangeLimit) {
                    logger.info(String.format("Avviato processo per la firma di %d files", counter));
                    POOL.execute(new AxisSignRunnable(alias, pin, domain, hsmHost,"acme", "CHANGE_ME", slicedMap, folderOut, folderCert));
                    remainder -= counter;
                    counter = 0;
                    if (iter.hasNext()) {
                        // The block just submitted now belongs to its runnable, so later entries
                        // need a fresh map. When nothing is left, counter stays 0 and the final
                        // submit is skipped.
                        slicedMap = new HashMap<String, File>(Math.min(rangeLimit, remainder));
                    }
                }
            }
            if (counter > 0) {
                POOL.execute(new AxisSignRunnable(alias, pin, domain, hsmHost,"acme", "CHANGE_ME", slicedMap, folderOut, folderCert));
                logger.info(String.format("Avviato processo per la firma di %d files", counter));
            }
            // All blocks are queued before shutdown. The loop then waits with no limit, in
            // 30-second steps, until every afterExecute has merged its results. If interrupted,
            // the pool is stopped and an InterruptedIOException is thrown.
            POOL.shutdown();
            try {
                while (!POOL.awaitTermination(30, TimeUnit.SECONDS)) {
                }
                POOL = null;
            } catch (InterruptedException e) {
                logger.info("signDocuments interrupted", e);
                Thread.currentThread().interrupt();
                POOL.shutdownNow();
                POOL = null;
                throw new InterruptedIOException("signDocuments interrupted");
            }
            return resultMap;
            }
            }
        }
        return null;
    }

    /**
     * Inizializza il {@code pool} di thread, attendendo prima la terminazione di quello precedente.
     * Al termine di ogni thread gli esiti vengono raccolti in {@code resultMap}; alla chiusura del pool
     * vengono stampati i tempi di esecuzione
     *
     * @param resultMap Una Lista di tipo {@code Map} dove saranno accumulati gli esiti restituiti dai thread
     */
    private synchronized void initPool(final ConcurrentHashMap<String, String> resultMap) {
        // POOL is static, so a pool started by any instance is awaited before being replaced.
        if (POOL != null && !POOL.isTerminated()) {
            try {
                while (!POOL.awaitTermination(30, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                logger.info("pool interrupted", e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.info("method initPool interrupted", e);
            }
        }

        // Because taskList is an unbounded LinkedBlockingQueue, tasks wait in the queue rather
        // than causing threads beyond minThread to be created. Rejection can happen only once the
        // pool is shut down.
        POOL = new ThreadPoolExecutor(minThread, maxThread, 30, TimeUnit.SECONDS, taskList, Executors.defaultThreadFactory(), new RejctedImpl()) {
            @Override
            protected void terminated() {
                super.terminated();
                long timeHash = AxisSignRunnable.TIME_HASH.get();
                long timeCall = AxisSignRunnable.TIME_CALL.get();
                System.out.printf("ASYNC TERMINATO IN %d ms%n", System.currentTimeMillis() - startAsync);
                System.out.printf("TEMPO HASH: %.2f%% %n", (double) timeHash / (double) (timeHash + timeCall) * (double) 100);
                System.out.printf("TEMPO CALL: %.2f%% %n", (double) timeCall / (double) (timeHash + timeCall) * (double) 100);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // Each block's results are merged as soon as its task ends. A label seen in more
                // than one block keeps the last value written.
                if (r instanceof SignRunnable) {
                    SignRunnable runner = (SignRunnable) r;
                    resultMap.putAll(runner.getEsiti());
                    logger.debug("Terminata la firma del thread " + runner.getThreadID());
                }
                // Non-null only when the task itself threw.
                if (t != null) {
                    logger.error("Exception during SOAPSignRunnable: ", t);
                }
            }
        };
    }

    private void signDocuments(Path pathFolder) {
        ConsoleAppender consoleAppender = new ConsoleAppender();
        consoleAppender.setThreshold(Level.ERROR);
        BasicConfigurator.configure(consoleAppender);
        Path outSignedAsync = pathFolder.resolve("ASYNC_SIGNED");
        ConcurrentHashMap<String, String> resultMap = new ConcurrentHashMap<String, String>();
        if (!Files.isDirectory(pathFolder)) {
            logger.error("La cartella " + pathFolder + " non esiste");
            return;
        } else {
            try {
                if (!Files.isDirectory(outSignedAsync)) {
                    Files.createDirectory(outSignedAsync);
                }
            } catch (IOException ex) {
                logger.error("Impossibile creare le cartelle di output");
                ex.printStackTrace();
                return;
            }
        }

        // Only files ending in .xml, in any letter case, are signed by this path.
        File[] fIn = pathFolder.toFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".xml");
            }
        });
        HashMap<String, File> inputMap = new HashMap<String, File>(Math.min(rangeLimit, fIn.length));
        int oldLimit = 1;
        int threadCounter = 0;
        initPool(resultMap);
        startAsync = System.currentTimeMillis();
        for (int i = fIn.length; --i >= 0; ) {
            // Keys here are space-padded, not zero-padded.
            inputMap.put(String.format("%10d", (i + 1)), fIn[i]);
            System.out.println(fIn[i].getName());
            // oldLimit counts the entries in the current map. A block is submitted when the count
            // reaches rangeLimit or the last file (i == 0) is added. For example, 250 files with
            // rangeLimit 100 give blocks of 100, 100 and 50. With rangeLimit 0, everything goes in
            // one block.
            if ((oldLimit == rangeLimit || i == 0)) {
                try {
                    POOL.execute(new AxisSignRunnable(alias, pin, domain, hsmHost, inputMap, outSignedAsync.toFile(), folderCert));
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Lanciata firma di %d files (%d)%n", inputMap.size(), ++threadCounter));
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // each submitted block gets its own map
                inputMap = new HashMap<String, File>(Math.min(rangeLimit, fIn.length));
                oldLimit = 0;
            }
            oldLimit++;
        }

        POOL.shutdown();
        try {
            while (!POOL.awaitTermination(30, TimeUnit.SECONDS)) {

            }
            POOL = null;
        } catch (InterruptedException ex) {
            logger.debug("Sign process interrupted", ex);
        }
    }

    /**
     * A rejection always becomes an exception thrown from execute. The counter is static and
     * totals rejections across all pools.
     */
    private static class RejctedImpl implements RejectedExecutionHandler {
        private static AtomicInteger counter = new AtomicInteger(0);

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) throws RejectedExecutionException {
            throw new RejectedExecutionException("Thread non eseguito [n." + counter.incrementAndGet() + "]: " + r);
        }

        public static int getCount() {
            return counter.get();
        }
    }
}
