/*
 * Holds one bill, with its identifiers, period and dates kept as strings and its amounts parsed to
 * Double; the amount still due is computed once when the object is built. A mutable flag, false at
 * construction, is read and written through toBePayed and setToBePayed.
 */
package it.proxima.prowebmobile.app;

public class Bolletta {

    private String blIdPro;
    private String blIdUte;
    private String numeroFattura;
    private String periodo;
    private String anno;
    private String dataEmissione;
    private String dataScadenza;
    private String tipoPagamento;
    private Double totaleBolletta;
    private Double acredito;
    private Double pagato;
    private Double dapagare;
    private boolean tobepayed;

    public String getBlIdPro() {
        return blIdPro;
    }

    public String getBlIdUte() {
        return blIdUte;
    }

    public String getNumeroFattura() {
        return numeroFattura;
    }

    public String getPeriodo() {
        return periodo;
    }

    public String getAnno() {
        return anno;
    }

    public String getDataEmissione() {
        return dataEmissione;
    }

    public String getDataScadenza() {
        return dataScadenza;
    }

    public Double getTotaleBolletta() {
        return totaleBolletta;
    }

    public Double getAcredito() {
        return acredito;
    }

    public Double getPagato() {
        return pagato;
    }

    public Double getDapagare() {
        return dapagare;
    }

    public String getTipoPagamento() { return tipoPagamento; }

    /**
     * The amount strings go through Double.parseDouble, so null throws NullPointerException and
     * non-numeric text, including a decimal comma such as 12,50, throws NumberFormatException.
     */
    public Bolletta(String blIdPro, String blIdUte, String numeroFattura, String periodo, String anno, String dataEmissione, String dataScadenza, String totaleBolletta, String acredito, String pagato, String tipoPagamento) {
        this.blIdPro = blIdPro;
        this.blIdUte = blIdUte;
        this.numeroFattura = numeroFattura;
        this.periodo = periodo;
        this.anno = anno;
        this.dataEmissione = dataEmissione;
        this.dataScadenza = dataScadenza;
        this.tipoPagamento = tipoPagamento;
        this.totaleBolletta = Double.parseDouble(totaleBolletta);
        this.acredito = Double.parseDouble(acredito);
        this.pagato = Double.parseDouble(pagato);
        // Computed once from the parsed amounts; since no setter changes them, it stays in step
        // with them.
        this.dapagare = sumClear();
        this.tobepayed = false;
    }


    /**
     * Both branches compute totaleBolletta minus acredito minus pagato: 100, 20 and 30 give 50,
     * and with acredito at -10 the result is 100 + 10 - 30 = 80.
     */
    private Double sumClear() {
        Double result;

        if (this.acredito >= 0) {
            result = this.totaleBolletta - this.acredito - this.pagato;
        } else {
            result = this.totaleBolletta - this.acredito - this.pagato;
        }

        return result;
    }

    public void setToBePayed(boolean tobepayed) {
        this.tobepayed = tobepayed;
    }

    public boolean toBePayed() {
        return this.tobepayed;
    }
}
