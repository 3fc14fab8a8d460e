/*
 * Holds 28 values under the SOAP type name FatelwV1Cedente: 26 strings, one float and one int.
 * Each is kept both in a field and as a SoapObject property that the setter appends.
 * fromSoapResponse builds a new instance from a received SoapObject. It reads every named child
 * through KSoap2Utils with the getter matching the field's type and passes it to the setter, so
 * the same setters fill the fields and rebuild the outgoing property list. No setter checks, trims
 * or converts its argument beyond the float and int reads. Text values such as flags, dates and
 * phone parts therefore stay exactly as received or supplied.
 */
package it.renvalor.fatel.ws.soap;

import net.patrickpollet.ksoap2.KSoap2Utils;
import net.patrickpollet.ksoap2.Soapeabilisable;

import org.ksoap2.serialization.SoapObject;

public class FatelwV1Cedente  extends SoapObject implements Soapeabilisable{

    /**
     * attivo, socioUnico and statoLiquidazione are plain text: no boolean conversion happens, so
     * the getters return exactly the string that was set.
     */
    private String attivo;
    private String cap;
    /**
     * A float holds about seven significant digits. For example, a response value of 16777217 can
     * only be stored as 16777216.0.
     */
    private float capitaleSociale;
    /**
     * Like capitaleSociale, this primitive stays 0 until its setter runs, so a getter returning 0
     * cannot tell an unset value from a real zero. The string fields stay null instead.
     */
    private int codiceFirma;
    private String codiceFiscale;
    private String cognome;
    private String comune;
    /**
     * Both dates are kept as raw text. Nothing here parses or checks their format, which is
     * whatever the response or caller supplies.
     */
    private String dataAttivazione;
    private String dataScadenza;
    private String denominazione;
    private String identificativoConservazione;
    private String indirizzo;
    private String localita;
    private String nazione;
    private String nome;
    private String numeroCivico;
    private String numeroRea;
    /**
     * The two phone slots are each split into prefix, number and type fields. The slots are
     * independent, and nothing checks that a slot is filled completely.
     */
    private String numeroTelefono1;
    private String numeroTelefono2;
    private String prefissoTelefono1;
    private String prefissoTelefono2;
    private String provincia;
    private String socioUnico;
    private String statoLiquidazione;
    private String tipoFirma;
    private String tipoTelefono1;
    private String tipoTelefono2;
    private String ufficioRea;

    /**
     * Only the namespace comes from the caller; the type name is fixed, and fromSoapResponse
     * passes this instance's namespace on to its copies.
     */
    public FatelwV1Cedente( String nameSpace ) {

        super(nameSpace, "FatelwV1Cedente");
    }

    /**
     * The receiver is used only for its namespace and is not modified. The calls below run in
     * alphabetical order of the child names, so a copy built here has its properties in that
     * order. An object built by hand instead follows the caller's setter order.
     */
    public Soapeabilisable fromSoapResponse(final SoapObject response){
        FatelwV1Cedente ret = new FatelwV1Cedente(namespace);
        
        ret.setAttivo( KSoap2Utils.getString(response, "attivo"));
        ret.setCap( KSoap2Utils.getString(response, "cap"));
        // These are the only two non-string reads. getFloat and getInt yield the primitive types
        // that the two numeric setters take.
        ret.setCapitaleSociale( KSoap2Utils.getFloat(response, "capitaleSociale"));
        ret.setCodiceFirma( KSoap2Utils.getInt(response, "codiceFirma"));
        ret.setCodiceFiscale( KSoap2Utils.getString(response, "codiceFiscale"));
        ret.setCognome( KSoap2Utils.getString(response, "cognome"));
        ret.setComune( KSoap2Utils.getString(response, "comune"));
        ret.setDataAttivazione( KSoap2Utils.getString(response, "dataAttivazione"));
        ret.setDataScadenza( KSoap2Utils.getString(response, "dataScadenza"));
        ret.setDenominazione( KSoap2Utils.getString(response, "denominazione"));
        ret.setIdentificativoConservazione( KSoap2Utils.getString(response, "identificativoConservazione"));
        ret.setIndirizzo( KSoap2Utils.getString(response, "indirizzo"));
        ret.setLocalita( KSoap2Utils.getString(response, "localita"));
        ret.setNazione( KSoap2Utils.getString(response, "nazione"));
        ret.setNome( KSoap2Utils.getString(response, "nome"));
        ret.setNumeroCivico( KSoap2Utils.getString(response, "numeroCivico"));
        ret.setNumeroRea( KSoap2Utils.getString(response, "numeroRea"));
        ret.setNumeroTelefono1( KSoap2Utils.getString(response, "numeroTelefono1"));
        ret.setNumeroTelefono2( KSoap2Utils.getString(response, "numeroTelefono2"));
        ret.setPrefissoTelefono1( KSoap2Utils.getString(response, "prefissoTelefono1"));
        ret.setPrefissoTelefono2( KSoap2Utils.getString(response, "prefissoTelefono2"));
        ret.setProvincia( KSoap2Utils.getString(response, "provincia"));
        ret.setSocioUnico( KSoap2Utils.getString(response, "socioUnico"));
        ret.setStatoLiquidazione( KSoap2Utils.getString(response, "statoLiquidazione"));
        ret.setTipoFirma( KSoap2Utils.getString(response, "tipoFirma"));
        ret.setTipoTelefono1( KSoap2Utils.getString(response, "tipoTelefono1"));
        ret.setTipoTelefono2( KSoap2Utils.getString(response, "tipoTelefono2"));
        ret.setUfficioRea( KSoap2Utils.getString(response, "ufficioRea"));

        return ret;

    }

    public String getAttivo() {
        return attivo;
    }

    /**
     * The field keeps the latest value for the getter, while addProperty appends on every call.
     * Setting a value twice leaves two same-named properties, and the getter returns only the
     * second.
     */
    public void setAttivo(final String attivo) {
        this.attivo = attivo;
        addProperty("attivo", attivo);
    }

    public String getCap() {
        return cap;
    }

    public void setCap(final String cap) {
        this.cap = cap;
        addProperty("cap", cap);
    }

    public float getCapitaleSociale() {
        return capitaleSociale;
    }

    public void setCapitaleSociale(final float capitaleSociale) {
        this.capitaleSociale = capitaleSociale;
        // addProperty takes an Object, so the float is boxed to Float here. The property carries
        // the boxed number, not a string.
        addProperty("capitaleSociale", capitaleSociale);
    }

    public int getCodiceFirma() {
        return codiceFirma;
    }

    public void setCodiceFirma(final int codiceFirma) {
        this.codiceFirma = codiceFirma;
        // The int is boxed to Integer in the same way before it becomes a property.
        addProperty("codiceFirma", codiceFirma);
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(final String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
        addProperty("codiceFiscale", codiceFiscale);
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(final String cognome) {
        this.cognome = cognome;
        addProperty("cognome", cognome);
    }

    public String getComune() {
        return comune;
    }

    public void setComune(final String comune) {
        this.comune = comune;
        addProperty("comune", comune);
    }

    public String getDataAttivazione() {
        return dataAttivazione;
    }

    public void setDataAttivazione(final String dataAttivazione) {
        this.dataAttivazione = dataAttivazione;
        addProperty("dataAttivazione", dataAttivazione);
    }

    public String getDataScadenza() {
        return dataScadenza;
    }

    public void setDataScadenza(final String dataScadenza) {
        this.dataScadenza = dataScadenza;
        addProperty("dataScadenza", dataScadenza);
    }

    public String getDenominazione() {
        return denominazione;
    }

    public void setDenominazione(final String denominazione) {
        this.denominazione = denominazione;
        addProperty("denominazione", denominazione);
    }

    public String getIdentificativoConservazione() {
        return identificativoConservazione;
    }

    public void setIdentificativoConservazione(final String identificativoConservazione) {
        this.identificativoConservazione = identificativoConservazione;
        addProperty("identificativoConservazione", identificativoConservazione);
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(final String indirizzo) {
        this.indirizzo = indirizzo;
        addProperty("indirizzo", indirizzo);
    }

    public String getLocalita() {
        return localita;
    }

    public void setLocalita(final String localita) {
        this.localita = localita;
        addProperty("localita", localita);
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(final String nazione) {
        this.nazione = nazione;
        addProperty("nazione", nazione);
    }

    public String getNome() {
        return nome;
    }

    public void setNome(final String nome) {
        this.nome = nome;
        addProperty("nome", nome);
    }

    public String getNumeroCivico() {
        return numeroCivico;
    }

    public void setNumeroCivico(final String numeroCivico) {
        this.numeroCivico = numeroCivico;
        addProperty("numeroCivico", numeroCivico);
    }

    public String getNumeroRea() {
        return numeroRea;
    }

    public void setNumeroRea(final String numeroRea) {
        this.numeroRea = numeroRea;
        addProperty("numeroRea", numeroRea);
    }

    public String getNumeroTelefono1() {
        return numeroTelefono1;
    }

    public void setNumeroTelefono1(final String numeroTelefono1) {
        this.numeroTelefono1 = numeroTelefono1;
        addProperty("numeroTelefono1", numeroTelefono1);
    }

    public String getNumeroTelefono2() {
        return numeroTelefono2;
    }

    public void setNumeroTelefono2(final String numeroTelefono2) {
        this.numeroTelefono2 = numeroTelefono2;
        addProperty("numeroTelefono2", numeroTelefono2);
    }

    public String getPrefissoTelefono1() {
        return prefissoTelefono1;
    }

    public void setPrefissoTelefono1(final String prefissoTelefono1) {
        this.prefissoTelefono1 = prefissoTelefono1;
        addProperty("prefissoTelefono1", prefissoTelefono1);
    }

    public String getPrefissoTelefono2() {
        return prefissoTelefono2;
    }

    public void setPrefissoTelefono2(final String prefissoTelefono2) {
        this.prefissoTelefono2 = prefissoTelefono2;
        addProperty("prefissoTelefono2", prefissoTelefono2);
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(final String provincia) {
        this.provincia = provincia;
        addProperty("provincia", provincia);
    }

    public String getSocioUnico() {
        return socioUnico;
    }

    /**
     * Like the other flag-like fields, socioUnico is stored and sent exactly as given, including
     * null.
     */
    public void setSocioUnico(final String socioUnico) {
        this.socioUnico = socioUnico;
        addProperty("socioUnico", socioUnico);
    }

    public String getStatoLiquidazione() {
        return statoLiquidazione;
    }

    public void setStatoLiquidazione(final String statoLiquidazione) {
        this.statoLiquidazione = statoLiquidazione;
        addProperty("statoLiquidazione", statoLiquidazione);
    }

    public String getTipoFirma() {
        return tipoFirma;
    }

    public void setTipoFirma(final String tipoFirma) {
        this.tipoFirma = tipoFirma;
        addProperty("tipoFirma", tipoFirma);
    }

    public String getTipoTelefono1() {
        return tipoTelefono1;
    }

    public void setTipoTelefono1(final String tipoTelefono1) {
        this.tipoTelefono1 = tipoTelefono1;
        addProperty("tipoTelefono1", tipoTelefono1);
    }

    public String getTipoTelefono2() {
        return tipoTelefono2;
    }

    public void setTipoTelefono2(final String tipoTelefono2) {
        this.tipoTelefono2 = tipoTelefono2;
        addProperty("tipoTelefono2", tipoTelefono2);
    }

    public String getUfficioRea() {
        return ufficioRea;
    }

    /**
     * This is the last setter fromSoapResponse calls, so ufficioRea is the final property of a
     * copy built from a response.
     */
    public void setUfficioRea(final String ufficioRea) {
        this.ufficioRea = ufficioRea;
        addProperty("ufficioRea", ufficioRea);
    }

}
