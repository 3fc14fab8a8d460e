/*
 * Holds nine string values under the SOAP type name FatelwV1Azienda, each kept twice: in a Java
 * field for the getter, and as a named property of the underlying SoapObject for serialization.
 * The setters write both copies. fromSoapResponse goes the other way: it reads each named child of
 * a received SoapObject through KSoap2Utils and feeds it to the setters of a fresh instance.
 * Getters read only the fields, never the property list.
 */
package it.renvalor.fatel.ws.soap;

import net.patrickpollet.ksoap2.KSoap2Utils;
import net.patrickpollet.ksoap2.Soapeabilisable;

import org.ksoap2.serialization.SoapObject;

public class FatelwV1Azienda  extends SoapObject implements Soapeabilisable{

    private String codiceFiscale;
    private String codicePartner;
    private String cognome;
    private String denominazione;
    private String email;
    private String formaGiuridica;
    private String localita;
    private String nome;
    private String partitaIVA;

    /**
     * The type name is fixed and only the namespace varies; fromSoapResponse reuses this
     * instance's namespace for every copy it builds.
     */
    public FatelwV1Azienda( String nameSpace ) {

        super(nameSpace, "FatelwV1Azienda");
    }

    /**
     * Works as a factory. The receiver supplies only its namespace and is left unchanged, while a
     * new instance is filled from response. Because each setter appends a property, the copy's
     * properties come out in the order of the calls below.
     */
    public Soapeabilisable fromSoapResponse(final SoapObject response){
        FatelwV1Azienda ret = new FatelwV1Azienda(namespace);
        
        ret.setCodiceFiscale( KSoap2Utils.getString(response, "codiceFiscale"));
        ret.setCodicePartner( KSoap2Utils.getString(response, "codicePartner"));
        ret.setCognome( KSoap2Utils.getString(response, "cognome"));
        ret.setDenominazione( KSoap2Utils.getString(response, "denominazione"));
        ret.setEmail( KSoap2Utils.getString(response, "email"));
        ret.setFormaGiuridica( KSoap2Utils.getString(response, "formaGiuridica"));
        ret.setLocalita( KSoap2Utils.getString(response, "localita"));
        ret.setNome( KSoap2Utils.getString(response, "nome"));
        ret.setPartitaIVA( KSoap2Utils.getString(response, "partitaIVA"));

        return ret;

    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    /**
     * All setters follow this pattern. The field keeps the latest value, but addProperty appends a
     * new entry on every call. Calling a setter twice therefore leaves two properties of that
     * name, while the getter returns only the second value.
     */
    public void setCodiceFiscale(final String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
        addProperty("codiceFiscale", codiceFiscale);
    }

    public String getCodicePartner() {
        return codicePartner;
    }

    public void setCodicePartner(final String codicePartner) {
        this.codicePartner = codicePartner;
        addProperty("codicePartner", codicePartner);
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(final String cognome) {
        this.cognome = cognome;
        addProperty("cognome", cognome);
    }

    public String getDenominazione() {
        return denominazione;
    }

    public void setDenominazione(final String denominazione) {
        this.denominazione = denominazione;
        addProperty("denominazione", denominazione);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
        addProperty("email", email);
    }

    public String getFormaGiuridica() {
        return formaGiuridica;
    }

    public void setFormaGiuridica(final String formaGiuridica) {
        this.formaGiuridica = formaGiuridica;
        addProperty("formaGiuridica", formaGiuridica);
    }

    public String getLocalita() {
        return localita;
    }

    public void setLocalita(final String localita) {
        this.localita = localita;
        addProperty("localita", localita);
    }

    public String getNome() {
        return nome;
    }

    public void setNome(final String nome) {
        this.nome = nome;
        addProperty("nome", nome);
    }

    public String getPartitaIVA() {
        return partitaIVA;
    }

    public void setPartitaIVA(final String partitaIVA) {
        this.partitaIVA = partitaIVA;
        addProperty("partitaIVA", partitaIVA);
    }

}
