/*
 * Holds an app code, user code, data source and a display string; the adapter shows getUtutent as
 * the row label and uses the two codes to identify a row.
 */
package it.proxima.prowebmobile.app;

/*
 * Utenza
 * Rappresenta un oggetto che servirà per fornire tutte le informazioni utili
   all'UtenzeAdapter
 */
public class Utenza {
    private String appCode;
    private String userCode;
    private String dataSource;
    private String ututent;

    /**
     * The arguments are taken in field order, and each field is set only here.
     */
    public Utenza(String appcode, String usercode, String datasource, String ututent){
        appCode = appcode;
        userCode = usercode;
        dataSource = datasource;
        this.ututent = ututent;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUserCode(){
        return userCode;
    }

    public String getDataSource(){
        return dataSource;
    }

    public String getUtutent(){ return ututent; }

}
