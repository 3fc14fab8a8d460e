package it.soltaria.samples.sign.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectSerializer {

    /** Only the session data that SignatureEngine saves (SessionBean and its fields) is read back. */
    private static final ObjectInputFilter SESSION_FILTER = ObjectInputFilter.Config.createFilter(
            "it.soltaria.samples.sign.utils.beans.SessionBean;java.util.Calendar;java.util.GregorianCalendar;"
            + "java.util.TimeZone;java.util.SimpleTimeZone;sun.util.calendar.ZoneInfo;"
            + "java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;!*");

    /**
     * The path is the temp dir plus the last path part of fileout plus name. For example,
     * "/data/doc.pdf" with ".range" becomes "<tmpdir>/doc.pdf.range". Same-named files in
     * different directories share one slot.
     */
    public static synchronized void saveParameter(String fileout, String name, Object parameter) throws FileNotFoundException, IOException
    {
    	File saveme=new File(System.getProperty("java.io.tmpdir")+File.separator+new File(fileout).getName()+name);
	    FileOutputStream fout = new FileOutputStream(saveme);
	    try {
	        ObjectOutputStream oos = new ObjectOutputStream(fout);
	        oos.writeObject(parameter);
	        oos.close();    
	    } finally {
	        fout.close();
	    }
    }
    
    /**
     * Reads the path built by saveParameter, then deletes the file, so each value loads once. If
     * reading throws, the file stays.
     */
    public static synchronized Object loadParameter(String fileout, String name) throws FileNotFoundException, IOException, ClassNotFoundException
    {
    	Object o = null;
	    File loadMe=new File(System.getProperty("java.io.tmpdir")+File.separator+new File(fileout).getName()+name);
	    FileInputStream fin = new FileInputStream(loadMe);
	    try {
	        ObjectInputStream ois = new ObjectInputStream(fin);
	        ois.setObjectInputFilter(SESSION_FILTER);
	        o = ois.readObject();
	        ois.close();
	    } finally {
	        fin.close();
	    }
	    loadMe.delete();
        return o;
    }
}
