package it.soltaria.jades.tsp;

import it.soltaria.jades.dts.TSServerCfg;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Task che comprende tutte le informazioni necessarie per l'appozione di un
 * timestamp (compresa la configurazione del client)
 * 
 */
public class TSSignatureCfg implements Serializable
{

  /**
   * Fixed version for Java serialization of this configuration.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Together with the issuer DN, this selects the one signer that receives the time-stamp.
   */
  private BigInteger signInfoSN;

  private String signInfoIssuerDN;

  /**
   * Starts non-null, so getTSServerCfg returns a usable object until a setter replaces it.
   */
  private TSServerCfg serverCfg = new TSServerCfg();

  /**
   * Restituisce il seriale della signerInfo relativa la time stamp token
   * 
   * @return the signInfoSN
   */
  public BigInteger getSignInfoSN()
  {
    return signInfoSN;
  }

  /**
   * Imposta il seriale della signerInfo relativa la time stamp token
   * 
   * @param signInfoSN
   *          the signInfoSN to set
   */
  public void setSignInfoSN(BigInteger signInfoSN)
  {
    this.signInfoSN = signInfoSN;
  }

  /**
   * Restituisce l'issuer dn della signerInfo relativa la time stamp token
   * 
   * @return the signInfoIssuerDN
   */
  public String getSignInfoIssuerDN()
  {
    return signInfoIssuerDN;
  }

  /**
   * Imposta l'issuer dn della signerInfo relativa la time stamp token
   * 
   * @param signInfoIssuerDN
   *          the signInfoIssuerDN to set
   */
  public void setSignInfoIssuerDN(String signInfoIssuerDN)
  {
    this.signInfoIssuerDN = signInfoIssuerDN;
  }

  /**
   * Ritorna la configurazione del server di time stamping
   * 
   * @return the serverCfg
   */
  public TSServerCfg getTSServerCfg()
  {
    return serverCfg;
  }

  /**
   * Imposta la configurazione del server di time stamping
   * 
   * @param serverCfg
   *          the serverCfg to set
   */
  public void setTSServerCfg(TSServerCfg serverCfg)
  {
    this.serverCfg = serverCfg;
  }
}
