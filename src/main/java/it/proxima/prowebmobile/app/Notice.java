/*
 * Holds one message record as plain values: a numeric id, a date-time string, the text, sent and
 * read markers kept as strings, and a contact. NoticeAdapter reads dataMsg as a date and a time
 * separated by a space. It treats the contact as an email address when it contains "@".
 */
package it.proxima.prowebmobile.app;

public class Notice {

    private int msgIdPro;
    private String causaleMsg;
    private String dataMsg;
    private String testoMsg;
    private String speditoMsg;
    private String lettoMsg;
    private String contattoMsg;



    public Notice(int msgidpro,
                  String datamsg,
                  String testomsg,
                  String speditomsg,
                  String lettomsg,
                  String contattomsg){

        msgIdPro = msgidpro;
        dataMsg = datamsg;
        testoMsg = testomsg;
        speditoMsg = speditomsg;
        lettoMsg = lettomsg;
        contattoMsg = contattomsg;

    }

    public int getMsgIdPro(){

        return msgIdPro;
    }

    public String getCausaleMsg(){

        return causaleMsg;
    }

    public String getDataMsg(){

        return dataMsg;
    }

    public String getTestoMsg(){

        return testoMsg;
    }

    public String sentMessage(){

        return speditoMsg;
    }

    public String hasBeenRead(){

        return lettoMsg;
    }

    public String getContattoMsg(){

        return contattoMsg;
    }

}
