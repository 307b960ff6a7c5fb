/*
 * Holds one meter reading as plain strings, with a getter and setter for each field; nothing here
 * parses or checks them.
 */
package it.proxima.prowebmobile.app;

public class Lettura {

    /**
     * LettureAdapter shows the text null here as 0.
     */
    private String valore;
    private String dateTime;
    /**
     * LettureAdapter treats the text nocausale as no reason given.
     */
    private String desCau;
    private String matricolaMisuratore;
    /**
     * LettureAdapter reads X as a failed reading and any other value as a valid one.
     */
    private String valida;

    public Lettura(String valore, String dateTime, String desCau, String matricolaMisuratore, String valida) {
        this.valore = valore;
        this.dateTime = dateTime;
        this.desCau = desCau;
        this.matricolaMisuratore = matricolaMisuratore;
        this.valida = valida;
    }

    public String getValore() {
        return valore;
    }

    public void setValore(String valore) {
        this.valore = valore;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDesCau() {
        return desCau;
    }

    public void setDesCau(String desCau) {
        this.desCau = desCau;
    }

    public String getMatricolaMisuratore() {
        return matricolaMisuratore;
    }

    public void setMatricolaMisuratore(String matricolaMisuratore) {
        this.matricolaMisuratore = matricolaMisuratore;
    }

    public String getValida() {
        return valida;
    }

    public void setValida(String valida) {
        this.valida = valida;
    }
}
