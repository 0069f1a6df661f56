/*
 * Mutable holder for one chat message: its id, sender and receiver ids, text, timestamp string and
 * type. The id has a setter because a message just sent is created under a temporary numeric id
 * that is replaced once the server returns the real one.
 */
package com.gallerex.movipdriver.chat;

public class Messagechat {

    private Integer id;
    private Integer origenid;
    private Integer destinoid;
    private String textid;
    private String fechareg;
    private Integer typechat;

    public Messagechat(Integer id, Integer origenid, Integer destinoid , String textid, String fechareg, Integer typechat) {
        this.id = id;
        this.origenid = origenid;
        this.destinoid = destinoid;
        this.textid = textid;
        this.fechareg = fechareg;
        this.typechat = typechat;
    }
    public Integer getid(){
        return id;
    }
    public Integer getorigenid(){
        return origenid;
    }
    public Integer getdestinoid(){
        return destinoid;
    }
    public String gettextid(){
        return textid;
    }
    public String getfechareg(){ return fechareg; }
    public Integer gettypechat(){ return typechat; }

    public void setid(Integer id){
        this.id = id;
    }
    public void setorigenid(Integer origenid){
        this.origenid = origenid;
    }
    public void setdestinoid(Integer destinoid){
        this.destinoid = destinoid;
    }
    public void settextid(String textid){
       this.textid = textid;
    }
    public void setfechareg(String fechareg){ this.fechareg= fechareg;  }
    public void settypechat(Integer typechat){ this.typechat = typechat; }
}
